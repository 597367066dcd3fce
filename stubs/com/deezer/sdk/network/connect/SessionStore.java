// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): keeps a DeezerConnect's session
// (user id and granted permissions) in preferences.
package com.deezer.sdk.network.connect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class SessionStore {

    private static final String PREFS = "deezer-session";

    public void save(DeezerConnect connect, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("user_id", connect.userId)
                .putStringSet("permissions", connect.permissions)
                .apply();
    }

    public void restore(DeezerConnect connect, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        connect.userId = prefs.getString("user_id", null);
        connect.permissions = new HashSet<>(prefs.getStringSet("permissions", new HashSet<String>()));
    }

    public void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
