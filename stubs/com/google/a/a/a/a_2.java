// Stand-in for the Play Games sign-in helper, which no registry serves. No games server is
// reached: nothing signs in by itself, and a sign-in at the player's request succeeds at once.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.f;

public class a_2 {
    private Activity activity;
    private final int clients;
    private boolean connectOnStart;
    private boolean debugLog;
    private int maxAutoSignInAttempts;
    private a_3 listener;
    private f client;

    public a_2(Activity activity, int clients) {
        this.activity = activity;
        this.clients = clients;
    }

    public void c(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void a(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void b(int maxAutoSignInAttempts) {
        this.maxAutoSignInAttempts = maxAutoSignInAttempts;
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    /** Called from the activity's onStart. */
    public void a(Activity activity) {
        this.activity = activity;
    }

    /** Called from the activity's onStop. */
    public void d() {
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** Whether the player is signed in. */
    public boolean c() {
        return client != null;
    }

    /** Signs in at the player's request. */
    public void e() {
        client = new f();
        if (listener != null) listener.b();
    }

    /** The client handle for the games service. */
    public f b() {
        return client;
    }

    public interface a_3 {
        /** Sign-in failed. */
        void a();

        /** Sign-in succeeded. */
        void b();
    }
}
