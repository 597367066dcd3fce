/*
 * Runs the friends finder as one manager per application context, with two flows. In the first,
 * setPositionSharing stores the choice, sets the in-memory flag and restarts location requests;
 * each fix then goes to sendPosition, which posts it on its own thread. In the second, a refresh
 * runnable on the main handler starts a background fetch and reposts itself every
 * REFRESH_INTERVAL; results and errors reach the listeners on that fetch thread. Adding the first
 * listener registers the provider receiver and the Facebook listener and starts refreshing if
 * sharing is on; removing the last listener undoes all three.
 */
package com.allevan.android.goevent.modules.googlemap.friends.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The friends finder: the user's choice to share their position, the position sent while sharing
 * (FF_UPDATE_LOCATION), and the friends' positions (FF_FRIENDS_LIST), fetched while sharing, at once
 * and every minute while someone listens. Both web services are for the user's web account
 * (GOAccountManager). Listeners hear of the friends list (off the main thread), of location providers
 * turned on or off and of the Facebook user signing in or out.
 */
public class FriendsFinderManager {

    public enum FacebookFriendsFinderStatus {
        CONNECTED, NOT_CONNECTED
    }

    public interface FriendFinderManagerListener {
        void onLocationProviderChanged();

        void onFacebookUserFriendPermissionChanged(FacebookFriendsFinderStatus status);

        void onFriendsListUpdated(List<Friend> friends);

        /**
         * error: the HTTP status, or -1 when the service could not be reached or there is no account.
         */
        void onFriendsListUpdateError(int error);
    }

    private static final String logTag = FriendsFinderManager.class.getSimpleName();
    /**
     * 60 000 ms serves both as the friends-list refresh period and as the minimum time between
     * location updates from each provider.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000;

    private static FriendsFinderManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the fetch threads walk the listeners while the main thread adds or
     * removes them, without a ConcurrentModificationException.
     */
    private final List<FriendFinderManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only setPositionSharing sets this flag, and it starts false in every new instance, so the
     * stored choice on its own does not start sending or fetching.
     */
    private boolean sharing;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateFriendsList();
            // The runnable reposts itself after starting a fetch, so the chain only stops when
            // removeCallbacks(refresh) is called; callers remove pending posts before posting
            // again.
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendPosition(location);
        }
    };

    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (FriendFinderManagerListener listener : listeners) {
                listener.onLocationProviderChanged();
            }
            // When the providers change while sharing, location updates are requested again, from
            // the providers that are enabled now.
            if (sharing) {
                startLocationUpdates();
            }
        }
    };

    private final GOFacebook.FacebookUserListener facebookListener = new GOFacebook.FacebookUserListener() {
        @Override
        public void onUserConnected(Context context, Bundle properties) {
            notifyFacebookStatus(FacebookFriendsFinderStatus.CONNECTED);
        }

        @Override
        public void onUserDisconnected(Context context) {
            // Both signing out and never having signed in are reported as NOT_CONNECTED.
            notifyFacebookStatus(FacebookFriendsFinderStatus.NOT_CONNECTED);
        }

        @Override
        public void onUserNotConnected(Context context) {
            notifyFacebookStatus(FacebookFriendsFinderStatus.NOT_CONNECTED);
        }
    };

    private FriendsFinderManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FriendsFinderManager from(Context context) {
        Context application = context.getApplicationContext();
        // The instance is keyed on the application context, so every activity gets the same
        // manager; a different application context gets a fresh one, with no listeners and sharing
        // off.
        if (instance == null || instance.context != application) {
            instance = new FriendsFinderManager(application);
        }
        return instance;
    }

    public void addListener(FriendFinderManagerListener listener) {
        if (listeners.isEmpty()) {
            context.registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            GOFacebook.from(context).registerUserListener(context, facebookListener);
            // The first listener triggers an immediate fetch when sharing, and the repeating
            // refresh after it.
            if (sharing) {
                handler.post(refresh);
            }
        }
        // Duplicates are ignored, so one removeListener call is enough to drop a listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FriendFinderManagerListener listener) {
        // Unregistering happens only when this call really removed a listener and none are left.
        // Extra removes therefore never unregister the receiver twice, which would throw
        // IllegalArgumentException.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(providersReceiver);
            GOFacebook.from(context).unregisterUserListener(facebookListener);
            handler.removeCallbacks(refresh);
        }
    }

    /**
     * The user's choice, kept across launches.
     */
    public boolean isFriendSharingActivated() {
        return prefs.getBoolean(GOUtils.getFriendsFinderSharingActivated(), false);
    }

    /**
     * Keeps the choice. Sharing, the position is sent as it changes and the friends list is fetched;
     * otherwise both stop.
     */
    public void setPositionSharing(boolean share) {
        // The choice is written asynchronously with apply, so it survives relaunches;
        // isFriendSharingActivated reads it back.
        prefs.edit().putBoolean(GOUtils.getFriendsFinderSharingActivated(), share).apply();
        sharing = share;
        // Everything is stopped first, so calling this twice with true does not stack location
        // requests or refresh chains.
        handler.removeCallbacks(refresh);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        if (share) {
            startLocationUpdates();
            // With no listeners nobody would hear the list, so fetching waits for addListener to
            // post the refresh.
            if (!listeners.isEmpty()) {
                handler.post(refresh);
            }
        }
    }

    /**
     * Keeps the largest number of friends shown on the map.
     */
    public void updateMaxFriendOnMap(int count) {
        // Keeps a high-water mark: with 5 stored, a count of 3 leaves 5 and a count of 8 stores 8.
        if (count > prefs.getInt(GOUtils.getFriendsFinderMaxFiendsOnMapKey(), 0)) {
            prefs.edit().putInt(GOUtils.getFriendsFinderMaxFiendsOnMapKey(), count).apply();
        }
    }

    /**
     * Fetches the friends list in the background and gives it to the listeners.
     */
    public void updateFriendsList() {
        // Each call starts a new thread, and listeners are called on it rather than on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Friend> friends;
                try {
                    friends = fetchFriends();
                } catch (HttpError e) {
                    for (FriendFinderManagerListener listener : listeners) {
                        listener.onFriendsListUpdateError(e.status);
                    }
                    return;
                }
                for (FriendFinderManagerListener listener : listeners) {
                    listener.onFriendsListUpdated(friends);
                }
            }
        }, "friends list").start();
    }

    private void startLocationUpdates() {
        // Without fine location permission nothing is requested; the provider receiver tries again
        // on the next provider change while sharing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are used. Each one's last known fix is sent at once, then updates
        // come at most every 60 s and only after 10 m of movement, delivered on the main looper.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                sendPosition(last);
            }
            locationManager.requestLocationUpdates(provider, REFRESH_INTERVAL, 10, locationListener, Looper.getMainLooper());
        }
    }

    private void sendPosition(final Location location) {
        final int upid = GOAccountManager.from(context).getUserProjectId();
        // Without an account (-1), or with sharing off, no position is sent.
        if (upid == -1 || !sharing) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject position = new JsonObject();
                position.addProperty(Friend.JSON_KEY_LATITUDE, location.getLatitude());
                position.addProperty(Friend.JSON_KEY_LONGITUDE, location.getLongitude());
                try {
                    // Locale.US keeps the formatted id in ASCII digits. A failed send is only
                    // logged and never retried; the next fix sends again.
                    GOWebServiceUtils.request(GOWebServiceUtils.openConnection(String.format(Locale.US, GOWebServiceUtils.FF_UPDATE_LOCATION, upid)),
                            "application/json", position.toString());
                } catch (Exception e) {
                    Log.e(logTag, "Position not sent", e);
                }
            }
        }, "friends finder position").start();
    }

    /**
     * The friends: a JSON array of objects with upid, name, picture, favorites, and the position
     * (latitude, longitude, last_location_update) of those who share it.
     */
    private List<Friend> fetchFriends() throws HttpError {
        int upid = GOAccountManager.from(context).getUserProjectId();
        // A missing account is reported as -1 without touching the network.
        if (upid == -1) {
            throw new HttpError(-1);
        }
        try {
            HttpURLConnection connection = GOWebServiceUtils.openConnection(String.format(Locale.US, GOWebServiceUtils.FF_FRIENDS_LIST, upid));
            try {
                // Any status other than 200 reaches the listeners as that status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new HttpError(connection.getResponseCode());
                }
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                JsonArray array = new Gson().fromJson(reader, JsonArray.class);
                reader.close();
                // Each fetch thread builds its own SimpleDateFormat, so the parser is never shared
                // between threads.
                SimpleDateFormat dateFormat = new SimpleDateFormat(Friend.LAST_LOC_UPDATE_DATE_FORMAT, Locale.US);
                List<Friend> friends = new ArrayList<>();
                for (JsonElement element : array) {
                    JsonObject json = element.getAsJsonObject();
                    Friend friend = new Gson().fromJson(json, Friend.class);
                    // The position is built from two separate keys into a LatLng; a friend missing
                    // either coordinate gets no position set here.
                    if (json.has(Friend.JSON_KEY_LATITUDE) && json.has(Friend.JSON_KEY_LONGITUDE)) {
                        friend.setPosition(new LatLng(json.get(Friend.JSON_KEY_LATITUDE).getAsDouble(), json.get(Friend.JSON_KEY_LONGITUDE).getAsDouble()));
                    }
                    if (json.has(Friend.JSON_KEY_LAST_LOC_UPDATE)) {
                        // A date that fails to parse throws, and the whole list is then reported
                        // as error -1.
                        friend.setLastLocationUpdateDate(dateFormat.parse(json.get(Friend.JSON_KEY_LAST_LOC_UPDATE).getAsString()));
                    }
                    friends.add(friend);
                }
                return friends;
            } finally {
                // Disconnects on success and on every error path.
                connection.disconnect();
            }
        } catch (HttpError e) {
            // An HttpError is rethrown unchanged to keep its status; any other failure, whether
            // I/O, JSON or date parsing, becomes -1.
            throw e;
        } catch (Exception e) {
            Log.e(logTag, "Friends list not read", e);
            throw new HttpError(-1);
        }
    }

    private void notifyFacebookStatus(FacebookFriendsFinderStatus status) {
        for (FriendFinderManagerListener listener : listeners) {
            listener.onFacebookUserFriendPermissionChanged(status);
        }
        // After a Facebook sign-in while sharing and observed, the list is fetched at once rather
        // than at the next refresh.
        if (status == FacebookFriendsFinderStatus.CONNECTED && sharing && !listeners.isEmpty()) {
            updateFriendsList();
        }
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }
}
