// Stand-in for the Plus API's options, which no registry serves under this name.
package com.google.android.gms.plus;

import java.util.HashSet;
import java.util.Set;

public final class c {
    /** The options' builder. */
    public static final class a_2 {
        /** The visible activities. */
        public final Set<String> a = new HashSet<>();

        public a_2() {
        }
    }
}
