package com.allevan.android.goevent.goframework.audio.spotify;

/**
 * Told how a Spotify sign-in ended (status: the sign-in page's result code).
 */
public interface GOSpotifyListener {

    /**
     * Called on the main thread once the code has been swapped for tokens.
     */
    void onConnectionSucceed(int status);

    /**
     * Also called when the swap fails; status is then still the page's result code.
     */
    void onConnectionFailed(int status);
}
