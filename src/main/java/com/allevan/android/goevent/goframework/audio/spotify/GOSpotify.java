package com.allevan.android.goevent.goframework.audio.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Spotify account and links: the user's access token (kept in the app's preferences with its expiry and a
 * refresh token), the sign-in, and the kinds of Spotify links, as URIs (spotify:album:ID, spotify:user:U:playlist:ID)
 * or web URLs (https://open.spotify.com/album/ID, .../user/U/playlist/ID).
 * The sign-in page (Spotify's authorize page) answers with its redirect URI carrying a code, which the app's token
 * service (SPOTIFY_TOKEN_SWAP) swaps for the tokens; SPOTIFY_TOKEN_REFRESH renews the access token.
 */
public class GOSpotify {

    private static final String TAG = GOSpotify.class.getSimpleName();

    public static final int REQUEST_CODE_LOGIN = 8005;
    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String REDIRECT_URI = "goevent-spotify://callback";

    /** Called on the main thread when a token refresh ends. */
    public interface TokenSwapListener {
        void onSwapped();

        void onFailure();
    }

    // Groups: 1 user, 2 kind, 3 id (URI form); 4 user, 5 kind, 6 id (web form).
    private static final Pattern linkPattern = Pattern.compile(
            "spotify:(?:user:([^:]+):)?(track|artist|album|playlist):([A-Za-z0-9]+)"
                    + "|https?://[^/]*spotify\\.com/(?:user/([^/]+)/)?(track|artist|album|playlist)/([A-Za-z0-9]+)(?:[/?#].*)?");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The matcher of a link of that kind, or null. */
    private static Matcher match(String url, String kind) {
        // A null url matches no kind, so every is*Url method gives false for it.
        if (url == null) {
            return null;
        }
        Matcher matcher = linkPattern.matcher(url);
        // Group 2 is set only when the URI form matched; otherwise the kind is in group 5.
        // "spotify:album:abc" has kind "album" in group 2.
        return matcher.matches() && kind.equals(matcher.group(2) != null ? matcher.group(2) : matcher.group(5)) ? matcher : null;
    }

    public static boolean isPlaylistUrl(String url) {
        return match(url, "playlist") != null;
    }

    public static boolean isArtistUrl(String url) {
        return match(url, "artist") != null;
    }

    public static boolean isAlbumUrl(String url) {
        return match(url, "album") != null;
    }

    public static boolean isTrackUrl(String url) {
        return match(url, "track") != null;
    }

    /** The Web API path (after v1/) of the tracks behind a Spotify link; null for another link. */
    public static String getApiPath(String url) {
        for (String kind : new String[]{"playlist", "album", "artist", "track"}) {
            Matcher matcher = match(url, kind);
            if (matcher != null) {
                // The user is null when the link has no user segment.
                String user = matcher.group(2) != null ? matcher.group(1) : matcher.group(4);
                String id = matcher.group(2) != null ? matcher.group(3) : matcher.group(6);
                switch (kind) {
                    case "playlist":
                        // "spotify:user:u1:playlist:p1" gives "users/u1/playlists/p1/tracks";
                        // without a user it gives "playlists/p1/tracks".
                        return (user == null ? "" : "users/" + user + "/") + "playlists/" + id + "/tracks";
                    case "artist":
                        // Top tracks are asked for one fixed country, FR.
                        return "artists/" + id + "/top-tracks?country=FR";
                    default:
                        // An album gives "albums/ID" and a track gives "tracks/ID".
                        return kind + "s/" + id;
                }
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(GOUtils.getSpotifyAccessToken(), null);
    }

    public static boolean isTokenValid(Context context) {
        // A missing expiry reads as 0, so a stored token without one counts as expired.
        return getAccessToken(context) != null
                && prefs(context).getLong(GOUtils.getSpotifyTokenExpiration(), 0) > System.currentTimeMillis();
    }

    public static boolean canRefreshToken(Context context) {
        return prefs(context).getString(GOUtils.getSpotifyRefreshToken(), null) != null;
    }

    /** Opens the sign-in page; its answer comes to onActivityResult with REQUEST_CODE_LOGIN. */
    public static void login(Activity activity) {
        // With response_type=code the page answers with a code, not a token, so
        // onLoginActivityResult must swap it.
        Uri uri = Uri.parse("https://accounts.spotify.com/authorize").buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", "streaming")
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_LOGIN);
    }

    /** Swaps the code of a sign-in answer for the tokens, then tells listener (on the main thread). */
    public static void onLoginActivityResult(final Context context, int requestCode, final int resultCode, Intent data, final GOSpotifyListener listener) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return;
        }
        // The code comes from the query of the redirect URI the page answers with.
        final String code = data == null || data.getData() == null ? null : data.getData().getQueryParameter("code");
        // Listener calls on this path happen on the caller's thread, at once.
        if (resultCode != Activity.RESULT_OK || code == null) {
            listener.onConnectionFailed(resultCode);
            return;
        }
        // The token request is network work, so it runs off the main thread. Its outcome is posted
        // back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean swapped = requestTokens(context, GOWebServiceUtils.SPOTIFY_TOKEN_SWAP, "code=" + Uri.encode(code));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swapped) {
                            listener.onConnectionSucceed(resultCode);
                        } else {
                            listener.onConnectionFailed(resultCode);
                        }
                    }
                });
            }
        }).start();
    }

    public static void refreshToken(final Activity activity, final TokenSwapListener listener) {
        // The worker thread holds only the application context, not the activity.
        final Context context = activity.getApplicationContext();
        final String refreshToken = prefs(context).getString(GOUtils.getSpotifyRefreshToken(), "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean refreshed = requestTokens(context, GOWebServiceUtils.SPOTIFY_TOKEN_REFRESH, "refresh_token=" + Uri.encode(refreshToken));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshed) {
                            listener.onSwapped();
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    /** Posts form to the token service and keeps the tokens of its answer; false on failure. Not on the main thread. */
    private static boolean requestTokens(Context context, String url, String form) {
        try {
            JSONObject tokens = new JSONObject(GOWebServiceUtils.request(GOWebServiceUtils.openConnection(url),
                    "application/x-www-form-urlencoded", form));
            SharedPreferences.Editor editor = prefs(context).edit()
                    .putString(GOUtils.getSpotifyAccessToken(), tokens.getString("access_token"))
                    .putLong(GOUtils.getSpotifyTokenExpiration(), System.currentTimeMillis() + tokens.getLong("expires_in") * 1000);
            // An answer without a refresh token keeps the stored one.
            if (tokens.has("refresh_token")) {
                editor.putString(GOUtils.getSpotifyRefreshToken(), tokens.getString("refresh_token"));
            }
            // apply() updates the in-memory preferences at once, so isTokenValid sees the new
            // token before the write reaches disk.
            editor.apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Spotify token request failed: " + url, e);
            return false;
        }
    }
}
