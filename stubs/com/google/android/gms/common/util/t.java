// Stand-in for the client library's scope helper, which no registry serves under this name.
package com.google.android.gms.common.util;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class t {
    /** The scopes as their strings. */
    public static String[] a(Set<Scope> scopes) {
        String[] result = new String[scopes.size()];
        int i = 0;
        for (Scope scope : scopes) result[i++] = scope.toString();
        return result;
    }
}
