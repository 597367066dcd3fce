package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.model.Favorite;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's web account behind favourites sharing (the GOWebServiceUtils.GC_ACCOUNT_* web services). After a
 * Facebook sign-in the user is registered with the account service, which answers with the user's project id
 * ("upid", kept in the "goevent" preferences under GOUtils.getGcUserIdKey()). The favourites are then sent to
 * the account with the user's sharing choice and, while sharing is on, the friends' favourites come back (a JSON
 * list of Friend, kept under GOUtils.getFiendsFavoritePrefsKey()). These web calls block: FavoritesSyncService
 * runs them on its worker thread, so listeners are called on that thread.
 */
public class GOAccountManager {

    public interface AccountManagerListener {

        void onUserLoggedIn(int webProjectId);

        void onFriendsFavoritesUpdated();
    }

    private static final String logTag = GOAccountManager.class.getSimpleName();

    private static GOAccountManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Listeners are called on the sync worker thread while others may register on the main thread;
     * iteration works on a snapshot.
     */
    private final List<AccountManagerListener> listeners = new CopyOnWriteArrayList<>();

    private GOAccountManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context. A call with another application context replaces it,
     * and the new instance starts with no listeners.
     */
    public static synchronized GOAccountManager from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GOAccountManager(application);
        }
        return instance;
    }

    public void registerListener(AccountManagerListener listener) {
        // A listener registered twice is still called once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterListener(AccountManagerListener listener) {
        listeners.remove(listener);
    }

    /** True when the festival offers favourites sharing through the account (config "feature_fav_sync"). */
    public boolean isFavoriteSharingActivated() {
        return GOConfigManager.from(context).getBoolean("feature_fav_sync");
    }

    /** The user's choice to share favourites with friends. */
    public boolean isFavoriteSharingEnabled() {
        return prefs.getBoolean(GOUtils.getShareFavoritesKey(), false);
    }

    /**
     * Keeps the user's choice. With sync, a user who has an account sends it at once (FavoritesSyncService);
     * without an account yet, the sync that follows the Facebook sign-in sends it.
     */
    public void enableFavoriteSharing(boolean enable, boolean sync) {
        // commit() blocks until the choice is written.
        prefs.edit().putBoolean(GOUtils.getShareFavoritesKey(), enable).commit();
        // Without an account (-1), nothing is sent here.
        if (sync && getUserProjectId() != -1) {
            context.startService(new Intent(context, FavoritesSyncService.class));
        }
    }

    /** The user's project id on the account service, -1 when the user has no account. */
    public int getUserProjectId() {
        String upid = prefs.getString(GOUtils.getGcUserIdKey(), null);
        // An empty or missing value means no account. Integer.parseInt throws
        // NumberFormatException on a stored value that is not a number.
        return TextUtils.isEmpty(upid) ? -1 : Integer.parseInt(upid);
    }

    /** The Facebook user signed out: the account and the friends' favourites are forgotten. */
    public void onFacebookLoggedOff() {
        // Both keys go in one commit. Listeners get onFriendsFavoritesUpdated because the friends'
        // favourites are now gone.
        prefs.edit().remove(GOUtils.getGcUserIdKey()).remove(GOUtils.getFiendsFavoritePrefsKey()).commit();
        for (AccountManagerListener listener : listeners) {
            listener.onFriendsFavoritesUpdated();
        }
    }

    /**
     * Registers the Facebook user (GC_ACCOUNT_LOGIN_BASE): posts the stored Facebook profile with the access
     * token, keeps the project id of the answer and tells the listeners. Blocking.
     *
     * @return false when the account service did not answer with a project id.
     */
    public boolean login(Bundle facebookProperties, String accessToken) {
        JsonObject user = new JsonObject();
        // Every key of the bundle is read with getString and posted as a string property of the
        // user.
        for (String key : facebookProperties.keySet()) {
            user.addProperty(key, facebookProperties.getString(key));
        }
        user.addProperty("access_token", accessToken);
        String answer = GOWebServiceUtils.request(GOWebServiceUtils.GC_ACCOUNT_LOGIN_BASE, user.toString());
        int upid;
        try {
            // A null answer, unreadable JSON, no "upid" or a "upid" that is not a number all throw
            // a RuntimeException, which ends as false.
            upid = new Gson().fromJson(answer, JsonObject.class).get("upid").getAsInt();
        } catch (RuntimeException e) {
            Log.e(logTag, "No user project id in " + answer);
            return false;
        }
        // Stored as a string, the form getUserProjectId() parses back.
        prefs.edit().putString(GOUtils.getGcUserIdKey(), String.valueOf(upid)).commit();
        // Listeners hear of the login only after the id is stored, so getUserProjectId() already
        // returns it.
        for (AccountManagerListener listener : listeners) {
            listener.onUserLoggedIn(upid);
        }
        return true;
    }

    /**
     * Sends the favourite events, shows and artists with the sharing choice (GC_ACCOUNT_FAVORITES_UPDATE).
     * Blocking; needs an account.
     */
    public boolean sendFavorites() {
        GOFavoriteManager favoriteManager = GOFavoriteManager.from(context);
        List<Favorite> favorites = new ArrayList<>();
        addFavorites(favorites, GOUtils.BaseType.EVENT, favoriteManager.getEvents());
        addFavorites(favorites, GOUtils.BaseType.SHOW, favoriteManager.getShows());
        addFavorites(favorites, GOUtils.BaseType.ARTIST, favoriteManager.getArtists());
        Gson gson = new Gson();
        JsonObject update = new JsonObject();
        update.addProperty("share", isFavoriteSharingEnabled());
        update.add("favorites", gson.toJsonTree(favorites));
        // Locale.US keeps the digits of the project id ASCII in the URL. Any non-null answer
        // counts as success.
        return GOWebServiceUtils.request(String.format(Locale.US, GOWebServiceUtils.GC_ACCOUNT_FAVORITES_UPDATE, getUserProjectId()), update.toString()) != null;
    }

    private static void addFavorites(List<Favorite> favorites, int type, Iterable<String> ids) {
        for (String id : ids) {
            // Ids are kept as strings; Integer.parseInt throws on one that is not a number.
            favorites.add(new Favorite(type, Integer.parseInt(id)));
        }
    }

    /**
     * While sharing is on, fetches the friends' favourites (GC_ACCOUNT_FRIENDS_FAVORITES) and keeps them; while it
     * is off, drops them. Then tells the listeners. Blocking; needs an account.
     */
    public boolean updateFriendsFavorites() {
        SharedPreferences.Editor editor = prefs.edit();
        if (isFavoriteSharingEnabled()) {
            String answer = GOWebServiceUtils.request(String.format(Locale.US, GOWebServiceUtils.GC_ACCOUNT_FRIENDS_FAVORITES, getUserProjectId()), null);
            try {
                // The answer is only checked here: it must parse as a Friend array, and an empty
                // answer gives null. The raw text is what gets stored.
                if (answer == null || new Gson().fromJson(answer, Friend[].class) == null) {
                    // On failure nothing is committed and no listener is told, so the old list
                    // stays.
                    return false;
                }
            } catch (JsonParseException e) {
                Log.e(logTag, "Unreadable friends' favourites", e);
                return false;
            }
            editor.putString(GOUtils.getFiendsFavoritePrefsKey(), answer);
        } else {
            editor.remove(GOUtils.getFiendsFavoritePrefsKey());
        }
        // Stored or removed in one commit before the listeners are told.
        editor.commit();
        for (AccountManagerListener listener : listeners) {
            listener.onFriendsFavoritesUpdated();
        }
        return true;
    }
}
