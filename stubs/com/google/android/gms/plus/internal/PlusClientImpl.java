// Stand-in for the Plus client, which no registry serves. It keeps its session,
// never connects and reaches no server.
package com.google.android.gms.plus.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class PlusClientImpl implements Api.zzb {
    public final PlusSession session;

    /**
     * Only the session is kept; context, looper, settings and both callbacks are ignored, so no
     * callback ever fires, unlike the library client.
     */
    public PlusClientImpl(Context context, Looper looper, zzf settings, PlusSession session,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        this.session = session;
    }

    @Override
    public void zza(GoogleApiClient.zza connectionCallbacks) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void zza(zzp accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public boolean zzmE() {
        return false;
    }

    @Override
    public boolean zznb() {
        return false;
    }

    @Override
    public Intent zznc() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public IBinder zzoT() {
        return null;
    }
}
