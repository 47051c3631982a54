package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.util.t;
import com.google.android.gms.plus.internal.PlusCommonExtras;
import com.google.android.gms.plus.internal.zzn;

final class f extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final int a() {
        return 2;
    }

    @Override
    public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper,
            com.google.android.gms.common.internal.f settings, Object options,
            com.google.android.gms.common.api.f.b callbacks, com.google.android.gms.common.api.f.c listener) {
        // The cast throws ClassCastException if options is anything but a c.a_2 or null; null is
        // replaced by defaults below.
        c.a_2 builder = (c.a_2) options;
        // Fall back to default options when none were supplied.
        if (builder == null) builder = new c.a_2();
        // The calling package name fills two consecutive arguments, and the second string array is
        // always empty.
        return new com.google.android.gms.plus.internal.c(context, looper, settings, new zzn(settings.b().name, t.a(settings.e()), builder.a.toArray(new String[0]), new String[0], context.getPackageName(), context.getPackageName(), null, new PlusCommonExtras()), callbacks, listener);
    }
}
