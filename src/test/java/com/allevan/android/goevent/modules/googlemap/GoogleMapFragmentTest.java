/*
 * Robolectric tests that open GoogleMapFragment inside GCOneFragmentActivity over a seeded SQLite
 * database, then check its markers, footer, tag filter, itinerary, friend markers and camera
 * limits. setUp writes two venues and map 7. insertMap adds further maps with both venues placed
 * at HARBOUR and INFO. open starts a screen and captures its GoogleMap. Tests drive the screen
 * with tap, menu-bar clicks and activity results, and read what it shows through texts and footer.
 * Background queries run inline unless a test queues them to control when results arrive, and
 * every opened controller is kept so tearDown can destroy it.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerButton;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.root.GoeventApplication;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapFragmentTest {

    /**
     * The friends test writes the served friends list as a file under this rule's root directory.
     */
    @Rule
    public LocalServer temp = new LocalServer();

    /**
     * These positions differ from the map centre 47.2106, -1.5592 that insertMap stores, so the
     * marker assertions show that markers take the per-map override columns.
     */
    private static final LatLng HARBOUR = new LatLng(47.2100, -1.5600);
    private static final LatLng INFO = new LatLng(47.2112, -1.5585);

    private Application app;
    private GCOneFragmentActivity activity;
    private GoogleMapFragment fragment;
    private GoogleMap googleMap;
    /**
     * open may run more than once in a test, and each earlier screen stays alive until tearDown
     * destroys it through this list.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // Queries run at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Venue 21 has a subtitle, tag '10' and can_associate_shows 1, while venue 22 has no
        // subtitle, an HTML description and tag '12'. These differences decide which screen the
        // footer opens and which venues a tag filter keeps.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Venues (_id, title, subtitle, description, tags, can_associate_shows) VALUES "
                + "(21, 'Harbour Stage', 'By the boats', NULL, '10', 1), (22, 'Info Point', NULL, 'Ask <b>us</b>', '12', 0)");
        // Map 7 is geolocated, with no overlay and no friends finder; most tests open it.
        insertMap(7, true, false, false);
    }

    @After
    public void tearDown() {
        // The screens let go of the managers.
        for (ActivityController<?> controller : controllers) {
            // Pause, stop, destroy is the order a resumed activity leaves in.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The map gets a fixed centre, a 300 radius and overlay zooms 15 to 18, with each flag stored
     * as 1 or 0. The array follows the placeholders, so the order is id, overlay, geolocated,
     * friendFinder, not the parameter order.
     */
    private static void insertMap(int id, boolean geolocated, boolean overlay, boolean friendFinder) {
        GOSQLiteProvider.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL(
                "INSERT INTO Maps (_id, center_latitude, center_longitude, center_radius, overlay_min_zoom, overlay_max_zoom, has_overlay, has_geolocated_background, friend_finder_activated) VALUES (?, 47.2106, -1.5592, 300, 15, 18, ?, ?, ?)",
                new Object[]{id, overlay ? 1 : 0, geolocated ? 1 : 0, friendFinder ? 1 : 0});
        // The id is repeated because each VALUES tuple has its own map_id placeholder, putting
        // venue 21 at HARBOUR and venue 22 at INFO on this map.
        GOSQLiteProvider.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL(
                "INSERT INTO MapVenues (map_id, venue_id, latitude_override, longitude_override) VALUES (?, 21, ?, ?), (?, 22, ?, ?)",
                new Object[]{id, HARBOUR.latitude, HARBOUR.longitude, id, INFO.latitude, INFO.longitude});
        // The flush comes after each insert, and cameraStaysOnTheImageBetweenItsZoomLevels looks
        // up map 10 through getMaps right after insertMap.
        GOMapManager.from(RuntimeEnvironment.getApplication()).flush(RuntimeEnvironment.getApplication());
    }

    private static Bundle mapArgs(int mapId) {
        Bundle args = new Bundle();
        args.putInt(GoogleMapFragment.ARGS_MAP_ID, mapId);
        return args;
    }

    private void open(Bundle args) {
        // setup() runs create, start and resume on an intent that FeatureHelper builds from the
        // fragment class and args.
        ActivityController<GCOneFragmentActivity> controller = Robolectric.buildActivity(GCOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(app, GoogleMapFragment.class, args)).setup();
        controllers.add(controller);
        activity = controller.get();
        fragment = (GoogleMapFragment) activity.getFragmentManager().findFragmentById(R.id.one_fragment_container);
        ((MapView) fragment.getView().findViewById(R.id.mapview)).getMapAsync(map -> googleMap = map);
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due within the next 500 ms of simulated time, including
        // short delayed posts, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A tap on the map at the position, brought to the centre of the map first.
     */
    private void tap(LatLng position) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        idle();
        View mapView = fragment.getView().findViewById(R.id.mapview);
        float x = mapView.getWidth() / 2f;
        // With the footer shown, y aims at the middle of the area above it: an 800 px map with a
        // 200 px footer gives (800 - 200) / 2 = 300. With the footer not visible, the next lines
        // give 800 / 2 = 400.
        float y = (mapView.getHeight() - footer().getHeight()) / 2f;
        if (footer().getVisibility() != View.VISIBLE) {
            y = mapView.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap with no movement, sent straight
        // to the MapView.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the marker or map click handlers update the footer before the caller reads it.
        idle();
    }

    private View footer() {
        return fragment.getView().findViewById(R.id.map_footer);
    }

    /**
     * Collects depth first. A view that is not VISIBLE is skipped together with its whole subtree,
     * so texts inside an invisible footer never count.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Grants fine location, enables GPS and feeds one fix at the position, stamped with the
     * current time, through the shadow LocationManager.
     */
    private static void setLocation(LatLng position) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    private Intent startedFragmentIntent() {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls
        // return successive starts. If nothing was started, the result is null and getComponent
        // throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCOneFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void openMapShowsTheVenuesAtTheirMapPositionsOrTheEmptyState() {
        // A map with neither a base map nor an image.
        insertMap(8, false, false, false);
        // As internal://maps/7 opens it, through the feature registry.
        FeatureHelper.FragmentIntent maps = FeatureHelper.getIntentForMapParameters(app, "7");
        // The registry resolves map parameter "7" to this fragment class, and its args open map 7.
        assertEquals(GoogleMapFragment.class, maps.clzz);
        open(maps.args);
        Set<String> positions = new HashSet<>();
        for (GOMarker marker : fragment.mMarkerMap.values()) {
            // Each marker becomes title@latitude,longitude. Double's string form drops trailing
            // zeros, so HARBOUR's 47.2100 reads 47.21.
            positions.add(marker.getVenueTitle() + "@" + marker.getMarker().getPosition().latitude + "," + marker.getMarker().getPosition().longitude);
        }
        assertEquals(Set.of("Harbour Stage@47.21,-1.56", "Info Point@47.2112,-1.5585"), positions);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.stateful_view).getVisibility());
        // For a geolocated map, the metrics name holds "geoloc" and the map id.
        assertEquals("/map/geoloc/7", fragment.getMetricsViewName());

        // Map 8 has neither flag. This opens a second screen, and fragment now points at it.
        open(mapArgs(8));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.stateful_view).getVisibility());
        assertTrue(texts(fragment.getView().findViewById(R.id.stateful_view)).contains("Nothing to show yet"));
    }

    @Test
    public void tappedVenueShowsItsFooterWhichOpensItsScreen() {
        // 520 m south of the Harbour Stage: a 12 minutes walk.
        setLocation(GoogleMapUtils.computeOffset(HARBOUR, 520, 180));
        // The location is set before open, so the screen has a position from its start for the
        // walk time.
        open(mapArgs(7));

        tap(HARBOUR);
        assertEquals(View.VISIBLE, footer().getVisibility());
        List<String> texts = texts(footer());
        assertTrue(texts.toString(), texts.containsAll(List.of("Harbour Stage", "By the boats", "12 minutes walk")));
        // A venue with shows opens its schedule.
        footer().performClick();
        Intent schedule = startedFragmentIntent();
        assertEquals(VenueScheduleListFragment.class.getName(), schedule.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // The venue id travels in the fragment args bundle under the literal extra key.
        assertEquals(21, schedule.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getInt("com.allevan.android.goevent.extra.VENUE_ID"));

        // A venue with a description opens its detail; its subtitle is the description's text.
        tap(INFO);
        // Info Point has no subtitle. The footer shows its description with the markup removed, so
        // "Ask <b>us</b>" reads "Ask us".
        assertTrue(texts(footer()).containsAll(List.of("Info Point", "Ask us")));
        footer().performClick();
        Intent detail = startedFragmentIntent();
        assertEquals(GODetailFragment.class.getName(), detail.getStringExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals(22, detail.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getInt(GODetailFragment.EXTRA_ID));
        assertEquals(4, detail.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getInt(GODetailFragment.EXTRA_TYPE));

        // A tap beside the venues hides the footer.
        tap(GoogleMapUtils.computeOffset(HARBOUR, 2000, 90));
        // The footer is hidden as INVISIBLE, not GONE; tap then aims at the full map height's
        // middle.
        assertEquals(View.INVISIBLE, footer().getVisibility());
    }

    @Test
    public void venuesAreFilteredByTheTagPicked() {
        open(mapArgs(7));
        // The filter button is the menu bar's centre view, reached through MenuBarOwner.
        GOFilterPickerButton tagButton = (GOFilterPickerButton) ((MenuBarOwner) activity).getMenuBar().getCenterView();
        assertEquals("All", tagButton.getText().toString());

        tagButton.performClick();
        Intent pickerIntent = startedFragmentIntent();
        // The started intent is built into a second activity standing in for the picker, and its
        // list is the container's first child.
        Activity picker = Robolectric.buildActivity(GCOneFragmentActivity.class, pickerIntent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.one_fragment_container)).getChildAt(0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView inflates each row, so its text can be read.
            items.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals(List.of("All", "Venues with shows", "Services", "Stages"), items);
        // Position 2 is "Services" in the list just read.
        list.performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the map activity as RESULT_OK for the intent it
        // started. idle then lets the filtered venues reload.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();

        assertEquals("Services", tagButton.getText().toString());
        // Only Info Point, tagged '12', is left under "Services".
        assertEquals(1, fragment.mMarkerMap.size());
        assertEquals("Info Point", fragment.mMarkerMap.values().iterator().next().getVenueTitle());
    }

    @Test
    public void onePointOpensAtZoom19WithItsFooterAndItsItinerary() {
        Bundle args = new Bundle();
        // A single point rather than a map id: VenueInfos carries the position 47.2, -1.55, an
        // image path and the title "Meeting point".
        args.putSerializable(GoogleMapFragment.ARGS_VENUE_INFOS, new GOMarker.VenueInfos(47.2, -1.55, null, "/images/tag_stage.png", null, "Meeting point"));
        open(args);

        // The zoom must be exactly 19, so the delta is 0.
        assertEquals(19f, googleMap.getCameraPosition().zoom, 0);
        assertEquals(47.2, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(1, fragment.mMarkerMap.size());
        assertEquals(View.VISIBLE, footer().getVisibility());
        assertTrue(texts(footer()).contains("Meeting point"));
        // With no map id, the metrics name ends in "custom".
        assertEquals("/map/geoloc/custom", fragment.getMetricsViewName());

        // Its itinerary opens the route from the user's position.
        View itinerary = ((MenuBarOwner) activity).getMenuBar().getCustomRightButton();
        assertEquals(R.id.action_bar_itinerary, itinerary.getId());

        // Position unknown: a toast.
        itinerary.performClick();
        assertEquals("Your location is not available", ShadowToast.getTextOfLatestToast());

        setLocation(new LatLng(47.21, -1.56));
        // This is a fresh screen opened after the location is known; the first one stays alive
        // until tearDown.
        open(args);
        ((MenuBarOwner) activity).getMenuBar().getCustomRightButton().performClick();
        // No navigation app here: the route opens on the web.
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Coordinates are printed with six decimals. The start 47.21, -1.56 becomes
        // 47.210000,-1.560000 and the point 47.2, -1.55 becomes 47.200000,-1.550000. Only the
        // prefix up to hl=en& is checked.
        assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?f=d&source=s_d&saddr=47.210000,-1.560000&daddr=47.200000,-1.550000&hl=en&"));
    }

    @Test
    public void oneVenueOfAMapRoutesToItsPlaceAndOpensWithoutItsRow() {
        // The venue's query ends after the itinerary is asked for.
        List<Runnable> queries = new ArrayList<>();
        // Queries are queued rather than run, so the venue query is still pending when the
        // itinerary is clicked.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        setLocation(INFO);
        Bundle args = mapArgs(7);
        // VenueInfos names venue 21 but carries the coordinates 47.2, -1.55.
        args.putSerializable(GoogleMapFragment.ARGS_VENUE_INFOS, new GOMarker.VenueInfos(47.2, -1.55, 21, null, null, "Harbour Stage"));
        // Only the venues tagged 12: the Harbour Stage has no row.
        args.putIntArray(GoogleMapFragment.ARGS_FILTER_TAG_IDS, new int[]{12});
        open(args);

        ((MenuBarOwner) activity).getMenuBar().getCustomRightButton().performClick();
        String route = shadowOf(activity).getNextStartedActivity().getDataString();
        // The destination is 47.21, -1.56, which is HARBOUR's position on map 7, not the
        // coordinates in VenueInfos.
        assertTrue(route, route.contains("&daddr=47.210000,-1.560000&"));

        // The loop iterates a copy, so tasks queued while these run leave the loop untouched;
        // those later tasks are not run here.
        for (Runnable query : new ArrayList<>(queries)) {
            query.run();
        }
        idle();
        assertEquals(0, fragment.mMarkerMap.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void focusedVenueIsCentredAndSelected() {
        // The venues' query ends after the map's first camera.
        List<Runnable> queries = new ArrayList<>();
        // Queuing the tasks makes the first camera move happen before the venues are known. The
        // focus on venue 22 can only apply when the results are delivered below.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        Bundle args = mapArgs(7);
        args.putInt(GoogleMapFragment.ARGS_FOCUSED_VENUE_ID, 22);
        open(args);
        for (Runnable query : new ArrayList<>(queries)) {
            query.run();
        }
        idle();

        assertEquals(INFO.latitude, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(INFO.longitude, googleMap.getCameraPosition().target.longitude, 1e-9);
        // The focused venue is also the selected marker.
        assertEquals(22, fragment.mSelectedMarker.getVenueId());
        assertTrue(texts(footer()).contains("Info Point"));
    }

    @Test
    public void friendsShowAndGoAsTheirListChanges() throws IOException, InterruptedException {
        // commit writes user id 42 and the sharing flag synchronously, before the screen opens.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getGcUserIdKey(), "42")
                .putBoolean(GOUtils.getFriendsFinderSharingActivated(), true).commit();
        // The path under the server root holds user 42's id, matching the id stored above.
        File friends = new File(temp.root, "api3.example/friendfinder/sampleevent-2016/user/42/friends/index.json");
        friends.getParentFile().mkdirs();
        // Bob is at 47.2095, -1.5610, a few tens of metres from HARBOUR at 47.21, -1.56.
        String bob = "{\"upid\":\"7\",\"name\":\"Bob\",\"latitude\":47.2095,\"longitude\":-1.5610,\"last_location_update\":\"2016-07-08T20:00:00\"}";
        Files.writeString(friends.toPath(), "[" + bob + "]");
        // Map 9 turns the friends finder on.
        insertMap(9, true, false, true);
        open(mapArgs(9));
        LatLng bobPosition = new LatLng(47.2095, -1.5610);

        // The list comes from the local server, so waitUntil repeats the tap until Bob's footer
        // shows.
        waitUntil(() -> {
            tap(bobPosition);
            return texts(footer()).contains("Bob");
        });

        // Bob stops sharing: his marker goes.
        Files.writeString(friends.toPath(), "[]");
        // The manager is asked for the list again once the file has changed.
        FriendsFinderManager.from(app).updateFriendsList();
        waitUntil(() -> {
            tap(bobPosition);
            return footer().getVisibility() == View.INVISIBLE;
        });

        // He shares again: he is back.
        Files.writeString(friends.toPath(), "[" + bob + "]");
        FriendsFinderManager.from(app).updateFriendsList();
        waitUntil(() -> {
            tap(bobPosition);
            return texts(footer()).contains("Bob");
        });
        // A tap at Bob's position picks Bob, not the nearby Harbour Stage.
        assertFalse(texts(footer()).contains("Harbour Stage"));
    }

    @Test
    public void cameraStaysOnTheImageBetweenItsZoomLevels() throws IOException {
        // Map 10 has an overlay with zooms 15 to 18 and no geolocated background.
        insertMap(10, false, true, false);
        // The overlay file path comes from the map manager. A PNG asset is copied there, so the
        // overlay has an image to show.
        File image = GOMapManager.from(app).getOverlayImageFile(GOMapManager.from(app).getMaps().get(10));
        image.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("images/maps_marker.png")) {
            Files.write(image.toPath(), in.readAllBytes());
        }
        open(mapArgs(10));
        // For an overlay map, the metrics name holds "image" and the id.
        assertEquals("/map/image/10", fragment.getMetricsViewName());
        LatLng centre = new LatLng(47.2106, -1.5592);

        // Past the image's largest zoom: back to it.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(20));
        idle();
        // Zoom 20 is brought back to the overlay's maximum of 18.
        assertEquals(18f, googleMap.getCameraPosition().zoom, 0);

        // Off the image: back to the map's centre, at the same zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GoogleMapUtils.computeOffset(centre, 3000, 90), 16));
        idle();
        assertEquals(centre.latitude, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(centre.longitude, googleMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16f, googleMap.getCameraPosition().zoom, 0);

        // Below its smallest zoom: the whole map again.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(12));
        idle();
        float zoom = googleMap.getCameraPosition().zoom;
        // Below the minimum of 15, the camera is refit to the whole map. It lands strictly between
        // 15 and 18 rather than at a fixed value.
        assertTrue(String.valueOf(zoom), zoom > 15 && zoom < 18);
    }
}
