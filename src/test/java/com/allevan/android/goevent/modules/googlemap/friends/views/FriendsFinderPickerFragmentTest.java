/*
 * Robolectric tests of FriendsFinderPickerFragment, each opened in GCOneFragmentActivity with a
 * local server. The server answers the Facebook profile request and user 42's friends list: Bob
 * with a position, Ann without one. setUp logs out of Facebook and turns both location providers
 * off. The first test walks the steps from there: permission, location settings, then Facebook.
 * The second test starts with location and a token, opens map 9, reaches the picker through the
 * map's friends finder button, turns sharing on and picks friends. It sends each result back to
 * the map and checks where the camera goes.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;
import com.allevan.android.goevent.root.GoeventApplication;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.FACEBOOK_ME;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsFinderPickerFragmentTest {

    @Rule
    public LocalServer temp = new LocalServer();

    private Application app;
    private LocationManager locationManager;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FACEBOOK_ME answers the profile request. The friends list holds Bob, with a position,
        // and Ann, with only an id and a name.
        temp.write("graph.facebook.com/me/index.json", FACEBOOK_ME);
        temp.write("api3.example/friendfinder/sampleevent-2016/user/42/friends/index.json",
                "[{\"upid\":\"7\",\"name\":\"Bob\",\"latitude\":47.2095,\"longitude\":-1.5610,\"last_location_update\":\"2016-07-08T20:00:00\"},{\"upid\":\"8\",\"name\":\"Ann\"}]");
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getGcUserIdKey(), "42").commit();
        // The SDK is initialised and then logged out, so no access token is current when a test
        // begins.
        FacebookSdk.sdkInitialize(app);
        LoginManager.getInstance().logOut();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so the location step is pending in every test until one is
        // enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() {
        // The screens let go of the friends finder.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Each screen is registered for tearDown and given 500 ms of looper time so its first loads
     * finish.
     */
    private Activity start(Intent intent) {
        ActivityController<GCOneFragmentActivity> controller = Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null for a view that is not VISIBLE, so assertEquals(null, …) checks that a step
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void stepsLeadThroughLocationAndFacebook() {
        Bundle args = new Bundle();
        args.putBoolean("args_friends_visible", true);
        Activity picker = start(FeatureHelper.createModalFragmentActivity(app, FriendsFinderPickerFragment.class, args));
        // The picker's controller is the only one so far, used below to pause and resume it.
        ActivityController<?> controller = controllers.get(0);
        assertEquals("Friends finder", ((TextView) ((GCOneFragmentActivity) picker).getMenuBar().getCenterView()).getText().toString());
        assertEquals("1. Turn on location", text(picker, R.id.ff_picker_location_instruction));
        assertEquals("2. Connect with Facebook", text(picker, R.id.ff_picker_fb_instruction));
        assertEquals(View.GONE, picker.findViewById(R.id.ff_picker_friends_list).getVisibility());
        // The app's light theme, under the dark texts.
        TypedValue background = new TypedValue();
        picker.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The theme's windowBackground resolves to the app's general background colour.
        assertEquals(app.getColor(R.color.application_general_background), background.data);

        // Location access, asked with the link.
        picker.findViewById(R.id.ff_picker_location_instruction_link).performClick();
        // The link requests fine location; the last request holds the code and permissions to
        // answer with.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is applied in the shadow first and then reported to the activity as granted,
        // so the recheck sees it.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(null, text(picker, R.id.ff_picker_location_instruction_link));

        // Location services, turned on in the settings.
        picker.findViewById(R.id.ff_picker_location_button).performClick();
        // The button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(picker).getNextStartedActivity().getAction());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming stands for the return from settings, and the picker reads the
        // provider state again.
        controller.pause().resume();
        assertEquals(null, text(picker, R.id.ff_picker_location_instruction));
        // The location step is gone, so the Facebook step is renumbered from 2 to 1.
        assertEquals("1. Connect with Facebook", text(picker, R.id.ff_picker_fb_instruction));

        // Facebook: then the friends list.
        picker.findViewById(R.id.ff_picker_fb_button).performClick();
        // Lets the work started by the Facebook button finish before the panels are checked.
        idle();
        assertEquals(View.GONE, picker.findViewById(R.id.ff_picker_settings).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ff_picker_friends_list).getVisibility());
    }

    @Test
    public void boxesAndThePickedFriendGoBackToTheMap() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A current token granting public_profile and user_friends is set before any screen opens.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1001", Set.of("public_profile", "user_friends")));
        // Map 9 has a geolocated background and the friends finder on, with one venue at 47.21,
        // -1.56.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Maps (_id, center_latitude, center_longitude, center_radius, has_geolocated_background, friend_finder_activated) VALUES (9, 47.21, -1.56, 300, 1, 1)");
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO MapVenues (map_id, venue_id, latitude_override, longitude_override) VALUES (9, 1, 47.2100, -1.5600)");
        GOMapManager.from(app).flush(app);
        Bundle mapArgs = new Bundle();
        mapArgs.putInt(GoogleMapFragment.ARGS_MAP_ID, 9);
        Activity mapActivity = start(FeatureHelper.createModalFragmentActivity(app, GoogleMapFragment.class, mapArgs));
        // A one-element array holds the map, since the lambda can only capture effectively final
        // locals.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) mapActivity.findViewById(R.id.mapview)).getMapAsync(map -> googleMap[0] = map);
        idle();

        // The map's friends finder button.
        ((ViewGroup) mapActivity.findViewById(R.id.filter_view)).getChildAt(1).performClick();
        Intent pickerIntent = shadowOf(mapActivity).getNextStartedActivity();
        Activity picker = start(pickerIntent);
        ListView list = picker.findViewById(R.id.ff_picker_friends_list);
        // Not sharing: no friends, and no box to show them.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("No friends found yet", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        CheckBox share = list.findViewById(R.id.ff_picker_header_check);
        share.performClick();
        // Bob is listed, and placed on the map.
        waitUntil(() -> list.getAdapter().getCount() == 4 && "Bob".equals(((Friend) list.getAdapter().getItem(2)).getName())
                && ((Friend) list.getAdapter().getItem(2)).getMarkerId() != null);
        assertEquals(2, list.getHeaderViewsCount());
        // A tap on a header row picks nobody.
        list.performItemClick(null, 1, 0);
        assertFalse(picker.isFinishing());
        // The friends are hidden on the map, and Bob is picked.
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.ff_picker_header_check)).performClick();
        list.performItemClick(null, 2, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra("args_pos_share_changed", false));
        // With a default of true, assertFalse passes only if the extra is present and false.
        assertFalse(result.getBooleanExtra("args_should_to_hide_friends", true));
        assertEquals("Bob", ((Friend) result.getSerializableExtra("args_selected_friend")).getName());

        // The result goes to the map activity for the picker intent, and idle lets the camera move
        // to Bob at 47.2095, -1.5610.
        shadowOf(mapActivity).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        idle();
        assertEquals(47.2095, googleMap[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(-1.5610, googleMap[0].getCameraPosition().target.longitude, 1e-9);

        // Ann shares no position: the map stays where it is, and open.
        picker = start(pickerIntent);
        ListView friends = picker.findViewById(R.id.ff_picker_friends_list);
        waitUntil(() -> friends.getAdapter().getCount() == 4);
        // Position 3 is Ann, after the two headers and Bob.
        friends.performItemClick(null, 3, 0);
        assertEquals("Ann", ((Friend) shadowOf(picker).getResultIntent().getSerializableExtra("args_selected_friend")).getName());
        shadowOf(mapActivity).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // Ann has no position, so the camera stays at Bob's latitude.
        assertEquals(47.2095, googleMap[0].getCameraPosition().target.latitude, 1e-9);
        assertFalse(mapActivity.isFinishing());
    }
}
