// Stand-in for the client library's API description, which no registry serves under this name:
// the client builder that com.google.android.gms.plus.f extends, and the client it builds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

public final class a_2 {
    public abstract static class a_3 {
        /** The priority of this API. */
        public abstract int a();

        public abstract a_2.f a(Context context, Looper looper,
                com.google.android.gms.common.internal.f settings, Object options,
                com.google.android.gms.common.api.f.b callbacks, com.google.android.gms.common.api.f.c listener);
    }

    /** A built client. */
    public interface f {
    }
}
