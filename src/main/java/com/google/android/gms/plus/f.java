package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.internal.zznh;
import com.google.android.gms.plus.internal.PlusCommonExtras;
import com.google.android.gms.plus.internal.zzn;

final class f extends Api.zza<Api.zzb, Object> {
    @Override
    public final int getPriority() {
        return 2;
    }

    @Override
    public final Api.zzb zza(Context context, Looper looper,
            zzf settings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // The cast throws ClassCastException if options is anything but a c.a_2 or null; null is
        // replaced by defaults below.
        c.a_2 builder = (c.a_2) options;
        // Fall back to default options when none were supplied.
        if (builder == null) builder = new c.a_2();
        // The calling package name fills two consecutive arguments, and the second string array is
        // always empty.
        return new com.google.android.gms.plus.internal.c(context, looper, settings, new zzn(settings.getAccount().name, zznh.zzc(settings.zzqs()), builder.a.toArray(new String[0]), new String[0], context.getPackageName(), context.getPackageName(), null, new PlusCommonExtras()), callbacks, listener);
    }
}
