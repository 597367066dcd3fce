// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): the token of the signed-in
// user with the permissions granted so far; the current one is kept in preferences across restarts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessTokenManager";
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;

    /**
     * Unlike the SDK's token, this one has no expiry, application id or user id.
     */
    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
            if (token != null) {
                editor.putString("token", token.token).putStringSet("permissions", token.permissions);
            }
            editor.apply();
        }
    }

    static synchronized void restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        current = token == null ? null
                : new AccessToken(token, new HashSet<>(prefs.getStringSet("permissions", new HashSet<String>())));
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        return token;
    }
}
