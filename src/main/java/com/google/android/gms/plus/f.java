package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.internal.zznh;
import com.google.android.gms.plus.internal.PlusCommonExtras;
import com.google.android.gms.plus.internal.PlusClientImpl;
import com.google.android.gms.plus.internal.PlusSession;

final class f extends Api.zza<Api.zzb, Object> {
    @Override
    public final int getPriority() {
        return 2;
    }

    @Override
    public final Api.zzb zza(Context context, Looper looper,
            zzf settings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // The cast throws ClassCastException if options is anything but a Plus.PlusOptions or null;
        // null is replaced by defaults below.
        Plus.PlusOptions plusOptions = (Plus.PlusOptions) options;
        // Fall back to default options when none were supplied.
        if (plusOptions == null) plusOptions = new Plus.PlusOptions();
        // The calling package name fills two consecutive arguments, and the second string array is
        // always empty.
        return new PlusClientImpl(context, looper, settings, new PlusSession(settings.getAccount().name, zznh.zzc(settings.zzqs()), plusOptions.visibleActivities.toArray(new String[0]), new String[0], context.getPackageName(), context.getPackageName(), null, new PlusCommonExtras()), callbacks, listener);
    }
}
