// Stand-in for the Play Games sign-in helper, which no registry serves. No games server is
// reached: nothing signs in by itself, and a sign-in at the player's request succeeds at once.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    /** Asks for the games client. */
    public static final int CLIENT_GAMES = 1;

    private GameHelperListener listener;
    private boolean signedIn;

    public GameHelper(Activity activity, int clients) {
    }

    public void setConnectOnStart(boolean connectOnStart) {
    }

    public void enableDebugLog(boolean debugLog) {
    }

    public void setMaxAutoSignInAttempts(int maxAutoSignInAttempts) {
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onStart(Activity activity) {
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
