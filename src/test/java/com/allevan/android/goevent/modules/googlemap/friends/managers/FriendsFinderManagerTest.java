/*
 * Robolectric test of FriendsFinderManager's position sharing against the local server rule. It
 * stores user id 42, grants fine location and feeds a GPS fix at 47.25, -1.5, then registers a
 * listener that records friends-list errors. Turning sharing on must post the position to the
 * user's location path and, since no friends list is served, report error 404. Turning it off
 * clears the flag, and the listener is removed at the end.
 */
package com.allevan.android.goevent.modules.googlemap.friends.managers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsFinderManagerTest {

    /**
     * The rule serves requests and records posts; posted gives the body sent to a path, or null if
     * none was sent.
     */
    @Rule
    public LocalServer temp = new LocalServer();

    @Before
    public void setUp() {
        ((GoeventApplication) RuntimeEnvironment.getApplication()).flushManagers();
    }

    @Test
    public void sharingSendsThePositionAndAMissingListIsAnError() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getGcUserIdKey(), "42").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.25);
        location.setLongitude(-1.5);
        shadowOf(locationManager).simulateLocation(location);
        // The list is safe for concurrent writes, so the listener may add errors from another
        // thread while the loop reads them.
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        FriendsFinderManager manager = FriendsFinderManager.from(app);
        // Only the list-error callback records anything; the other callbacks are ignored.
        FriendsFinderManager.FriendFinderManagerListener listener = new FriendsFinderManager.FriendFinderManagerListener() {
            @Override
            public void onLocationProviderChanged() {
            }

            @Override
            public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus status) {
            }

            @Override
            public void onFriendsListUpdated(List<Friend> friends) {
            }

            @Override
            public void onFriendsListUpdateError(int error) {
                errors.add(error);
            }
        };
        manager.addListener(listener);

        manager.setPositionSharing(true);
        assertTrue(manager.isFriendSharingActivated());
        long end = System.currentTimeMillis() + 10000;
        // Both conditions must hold before the loop ends: the location post is recorded and at
        // least one error has arrived. Each pass sleeps 20 ms and runs the main looper so that
        // callbacks posted there are delivered. After 10 s the test fails.
        while (temp.server.posted("api3.example/friendfinder/sampleevent-2016/user/42/location/") == null || errors.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String position = temp.server.posted("api3.example/friendfinder/sampleevent-2016/user/42/location/");
        // The body is checked by substring for the JSON fields "latitude":47.25 and
        // "longitude":-1.5.
        assertTrue(position, position.contains("\"latitude\":47.25") && position.contains("\"longitude\":-1.5"));
        // No friends list on the server.
        assertTrue(errors.contains(404));

        manager.setPositionSharing(false);
        assertFalse(manager.isFriendSharingActivated());
        manager.removeListener(listener);
    }
}
