// Stand-in for the Play Games sign-in helper, which no registry serves. No games server is
// reached: nothing signs in by itself, and a sign-in at the player's request succeeds at once.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    /** Asks for the games client. */
    public static final int CLIENT_GAMES = 1;

    private Activity activity;
    private final int clients;
    private boolean connectOnStart;
    private boolean debugLog;
    private int maxAutoSignInAttempts;
    private GameHelperListener listener;
    private boolean signedIn;

    public GameHelper(Activity activity, int clients) {
        this.activity = activity;
        this.clients = clients;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void enableDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void setMaxAutoSignInAttempts(int maxAutoSignInAttempts) {
        this.maxAutoSignInAttempts = maxAutoSignInAttempts;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onStart(Activity activity) {
        this.activity = activity;
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Signs in at the player's request. */
    public void beginUserInitiatedSignIn() {
        signedIn = true;
        if (listener != null) listener.onSignInSucceeded();
    }

    /** The client for the games service: none, as no games server is reached. */
    public GoogleApiClient getApiClient() {
        return null;
    }

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }
}
