// Stand-in for the Plus client, which no registry serves under this name. It keeps its session
// and reaches no server.
package com.google.android.gms.plus.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;

public class c implements a_2.f {
    public final zzn session;

    public c(Context context, Looper looper, com.google.android.gms.common.internal.f settings, zzn session,
            com.google.android.gms.common.api.f.b callbacks, com.google.android.gms.common.api.f.c listener) {
        this.session = session;
    }
}
