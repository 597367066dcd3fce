/*
 * Shows a Google Maps view of event venues loaded from the local Venues table, with optional image
 * tile layers, friend-finder markers, and a footer that slides up to describe the tapped marker.
 * onCreateView reads the arguments (map id, single-venue infos, focused venue) and builds the
 * footer and menu bar button. onActivityCreated waits for the GoogleMap before initMap sets the
 * map type, tile layers, tag formatter and filter buttons and starts loader 768. onLoadFinished
 * rebuilds the venue markers, the first onCameraChange frames them, and later camera changes hold
 * the view on the overlay. Results from the tag picker and the friend picker come back through
 * onActivityResult under request codes 99 and 100.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.RoundedImageTransformation;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOBackground;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.filter.GOFilterList;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerButton;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.SQLiteColumns;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.tag.MapTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendMarker;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendsFinderPickerFragment;
import com.allevan.android.goevent.modules.googlemap.utils.CustomTileProvider;
import com.allevan.android.goevent.modules.googlemap.utils.MercatorProjection;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;
import com.squareup.picasso.Picasso;

import greendroid.image.ImageCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment registers itself as loader callback, camera and marker listener, map manager
 * listener, tag formatter listener and friend finder listener, so most of its behaviour is driven
 * by these callbacks rather than by direct calls.
 */
public class GoogleMapFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GOMapManager.OnMapChangeListener, AbstractScheduleTagFormatter.OnTagFormatterListener, FriendsFinderManager.FriendFinderManagerListener {

    /**
     * Used by the Log.e calls made when the requested map id does not resolve to a map.
     */
    private static final String logTag = GoogleMapFragment.class.getSimpleName();

    /**
     * Tag ids used to filter the venues shown on the map.
     */
    public static final String ARGS_FILTER_TAG_IDS = "com.allevan.android.goevent.fragment.ARGS_FILTER_TAG_IDS";

    /**
     * The list of tags to exclude from the list.
     */
    public static final String ARGS_EXCLUDED_FROM_LIST_TAG_IDS = "com.allevan.android.goevent.fragment.ARGS_EXCLUDED_FROM_LIST_TAG_IDS";

    /**
     * Map ID.
     */
    public static final String ARGS_MAP_ID = "com.allevan.android.goevent.fragment.ARGS_MAP_ID";

    /**
     * Focused venue id. If this param is set, the corresponding venue will be
     * focused when the fragment is instantiated.
     */
    public static final String ARGS_FOCUSED_VENUE_ID = "com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID";

    /**
     * Venue infos to create a marker.
     */
    public static final String ARGS_VENUE_INFOS = "com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS";

    /**
     * A tag being pre-selected.
     */
    public static final String ARGS_SELECTED_TAG_ID = "com.allevan.android.goevent.fragment.ARGS_SELECTED_TAG_ID";

    /**
     * Keyed by the Google Maps Marker id so onMarkerClick can find the venue wrapper behind a
     * tapped Marker; onLoadFinished removes every entry and refills it on each load.
     */
    protected HashMap<String, GOMarker> mMarkerMap = new HashMap<String, GOMarker>();

    // Maps data
    private Boolean isAnimating = false;

    /**
     * Resolved from GOMapManager by ARGS_MAP_ID and replaced in onMapUpdated; it stays null when
     * no id was passed or the id is unknown, which puts the fragment in single-venue mode driven
     * by venueInfos alone.
     */
    private Map map;
    /**
     * Set in addVenueMarker when a loaded row is the focused venue, and reset to null at the start
     * of each load.
     */
    private GOMarker focusedMarker;

    /**
     * A non-null value means the screen shows one venue: the friend finder stays off, the footer
     * cannot open a detail screen, and the itinerary button may appear.
     */
    private GOMarker.VenueInfos venueInfos;
    /**
     * Read from the "map_is_advanced" config flag; it gates the tag filter and, on overlay maps,
     * whether the base map stays visible under the overlay.
     */
    private Boolean advancedMode;
    /**
     * The map's venue location for ARGS_FOCUSED_VENUE_ID; when set, the camera frames and zooms on
     * it instead of on all venues.
     */
    private VenueLocation focusedVenueLocation;

    /**
     * Tag management
     */
    private GOTagManager.Tag selectedTag;
    /**
     * Created in initMap and passed to the cursor loader together with a query that still holds
     * the ##TAG_FILTER## placeholder; it also gives each row's tag to addVenueMarker.
     */
    private MapTagFormatter tagFormatter;
    /**
     * Built in onTagFormatterInitialized and replaced by the picker result in onActivityResult; it
     * stays null when the formatter reports no tags.
     */
    private GOFilterList filterList;
    /**
     * Shown only when a tap on the footer would open a detail or schedule screen.
     */
    private ImageView footerClickableIcon;

    /**
     * Friend finder management
     */
    private GOFilterPickerButton friendsFilterButton;
    /**
     * The friend selected either by a marker tap or by the friend picker; friend list updates
     * match it by upid to re-centre on it.
     */
    private Friend selectedFriend;
    /**
     * The friend marker drawn as selected; cleared by map taps, venue selection and hiding
     * friends.
     */
    private FriendMarker selectedFriendMarker;
    /**
     * Last friend list received from the friend finder manager or returned by the friend picker;
     * sent to the picker when it opens.
     */
    private List<Friend> friends;

    /**
     * Created only in initMap when the friend finder is active, keyed by Marker id, so it is null
     * on maps without the friend finder.
     */
    private HashMap<String, FriendMarker> friendMarkers;

    /**
     * The venue marker drawn as selected; it and selectedFriendMarker are swapped in onMarkerClick
     * so the footer describes the current one.
     */
    protected GOMarker mSelectedMarker;

    /**
     * Set in onAttach and cleared in onDetach; used for runOnUiThread in friend updates and as the
     * Picasso context.
     */
    private Activity activity;

    /**
     * Null until the MapView's onMapReady callback runs; initMap and the listeners registered from
     * there rely on it being set.
     */
    private GoogleMap googleMap;

    /**
     * Its tag holds the GOMarker whose details the footer shows, read back by the footer click
     * listener.
     */
    private GoogleMapFooterCell footerCell;

    private FrameLayout footer;
    /**
     * Right-hand accessory of the footer cell that shows the walking time; it is visible only when
     * onMarkerClick computed a time to show.
     */
    private LinearLayout rightFooterView;

    /**
     * Draws the map image above the base map at z-index 2; also asked directly for tiles in
     * onCameraChange to test whether the camera centre has image content.
     */
    private CustomTileProvider overlayTileProvider;
    /**
     * Background tiles at z-index 1, added only when the map has an overlay but no geolocated
     * background.
     */
    private CustomTileProvider backgroundTileProvider;
    /**
     * Non-null once the overlay layer has been added; onMapUpdated adds the layers when it is null
     * and only clears the tile cache otherwise.
     */
    private TileOverlay tileOverlay;

    /**
     * Inserted as-is into the IN clause of the venue query.
     */
    private String venuesIds;

    /**
     * The zoom the camera reached on the first framing move; later animations and the zoom-out
     * guard in onCameraChange reuse it.
     */
    private Float zoomLevel;

    /**
     * Exists only when the tag filter is enabled; its text follows the selected tag.
     */
    private GOFilterPickerButton tagFilterButton;
    /**
     * Holds both filter buttons when both features are on; hidden otherwise because a single
     * button goes to the menu bar.
     */
    private LinearLayout filterView;

    /**
     * True only in advanced mode when the formatter has at least one tag.
     */
    private boolean hasTagFilter;
    /**
     * True only when initMap registered the fragment with the friend finder manager.
     */
    private boolean hasFriendsFinder;

    /**
     * Shows the empty state when the map has neither overlay nor geolocated background.
     */
    private StatefulView statefulView;
    /**
     * Every lifecycle callback of the fragment is forwarded to it, as the Maps MapView requires.
     */
    private MapView mapView;

    /**
     * Metrics
     */
    private String metricsViewName;

    /**
     * LatLng Bounds.
     */
    private LatLngBounds.Builder venuesBoundsBuilder = null;
    /**
     * Rebuilt on each friend list update from the friends that have a position; setFriendsVisible
     * fits the camera to it.
     */
    private LatLngBounds.Builder friendsBoundsBuilder = null;
    /**
     * Flips to true on the first camera change, which frames the venues; before that
     * onLoadFinished leaves the camera alone.
     */
    private Boolean initialCameraSet = false;
    /**
     * Applied to every friend marker when markers are updated, and restored to the picker's choice
     * in onActivityResult.
     */
    private Boolean friendsVisible = true;


    /**
     * Passed to the corrective animations so that isAnimating is reset whether the animation ends
     * or is interrupted; while it is true onCameraChange does not start another correction.
     */
    GoogleMap.CancelableCallback cameraCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            isAnimating = false;
        }

        @Override
        public void onCancel() {
            isAnimating = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.map_layout, container, false);

        filterView = (LinearLayout) v.findViewById(R.id.filter_view);
        statefulView = (StatefulView) v.findViewById(R.id.stateful_view);

        // Example: a venue id of 42 gives the metrics name "/map/geoloc/venue/42", and venue infos
        // without an id give "/map/geoloc/custom".
        venueInfos = (GOMarker.VenueInfos) getArguments().getSerializable(ARGS_VENUE_INFOS);
        if (venueInfos != null) {
            if (venueInfos.getVenueId() != null) {
                metricsViewName = String.format("/map/geoloc/venue/%d", venueInfos.getVenueId());
            } else {
                metricsViewName = "/map/geoloc/custom";
            }
        }

        // -1 means no map id was passed; map then stays null.
        int mapId = getArguments().getInt(ARGS_MAP_ID, -1);
        if (mapId != -1) {
            map = GOMapManager.from(getContext()).getMaps().get(mapId);
            if (map != null) {
                // The focused venue id defaults to -1 when the argument is absent.
                focusedVenueLocation = map.getVenueLocations().get(getArguments().getInt(ARGS_FOCUSED_VENUE_ID, -1));
                // A map name, when computed, overrides the venue name: image-only maps, geolocated
                // maps with an overlay, and plain geolocated maps each get their own path.
                if (!map.hasGeolocatedBackground()) {
                    metricsViewName = String.format("/map/image/%d", map.getId());
                } else if (map.hasOvelray()) {
                    metricsViewName = String.format("/map/geoloc/image/%d", map.getId());
                } else {
                    metricsViewName = String.format("/map/geoloc/%d", map.getId());
                }
            } else {
                Log.e(logTag, "Map with id " + mapId + " doesn't exist");
            }
        }

        mapView = (MapView) v.findViewById(R.id.mapview);

        // The MapView keeps its own state in a nested bundle under "mapStateData", which
        // onSaveInstanceState writes.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("mapStateData") : null;
        mapView.onCreate(mapViewSavedInstanceState);

        // Footer
        footer = (FrameLayout) v.findViewById(R.id.map_footer);
        // Returning true consumes the touch when the footer is not clickable, so neither its click
        // listener nor the map below reacts; when clickable, false lets the click listener run.
        footer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !footer.isClickable();
            }
        });
        footerClickableIcon = (ImageView) v.findViewById(R.id.map_footer_is_clickable);
        footerClickableIcon.setImageDrawable(new AutoColorDrawable(getContext(), "maps_clickable_icon", "list_cell_text_pressed", "list_cell_text"));
        // Added at index 0 so it is drawn below the footer's other children, such as the clickable
        // icon.
        footerCell = new GoogleMapFooterCell(getContext());
        footer.addView(footerCell, 0);

        // Inflated without a parent and attached as the cell's right accessory; it starts hidden
        // until a walking time is computed.
        rightFooterView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.map_right_footer_view, null);
        ((TextView) rightFooterView
                .findViewById(R.id.map_footer_right_distance_time_text))
                .setTextColor(GOColorManager.from(getContext())
                        .getColorStateList(
                                "list_cell_text",
                                "list_cell_text_pressed"));

        ((ImageView) rightFooterView
                .findViewById(R.id.map_footer_right_footer_view_image))
                .setImageDrawable(new AutoColorDrawable(getContext(),
                        "map_footer_right_distance_icon",
                        "list_cell_text_pressed",
                        "list_cell_text"));

        footerCell.setRightAccessoryView(rightFooterView);

        rightFooterView.setVisibility(View.GONE);

        // An alpha of 230 out of 255 leaves the footer slightly see-through over the map.
        ColorDrawable bg = new ColorDrawable(ColorUtils
                .setAlphaComponent(GOColorManager.from(getContext()).
                        getColor("application_general_background"), 230));

        footer.setBackgroundDrawable(bg);

        // Opens the screen for the venue stored in the footer cell's tag: a venue detail screen
        // for the DETAIL type, the venue's schedule list for the SCHEDULE type, and nothing for
        // any other type.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (footerCell.getTag() != null) {
                    GOMarker marker = (GOMarker) footerCell.getTag();
                    Bundle extras = new Bundle();

                    if (marker.getVenueDetailType() == SQLiteColumns.Venue.DetailType.DETAIL.getType()) {
                        extras.putInt("com.allevan.android.goevent.extra.GOEVENT_ID",
                                marker.getVenueId());
                        extras.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", GOUtils.BaseType.VENUE);
                        extras.putBoolean("com.allevan.android.goevent.extra.HIDE_LOCATE_ON_MAP", true);
                        Intent intent = FeatureHelper.createModalFragmentActivity(getContext(),
                                DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.VENUE), extras);
                        startActivity(intent);
                    } else if (marker.getVenueDetailType() == SQLiteColumns.Venue.DetailType.SCHEDULE.getType()) {
                        extras.putInt("com.allevan.android.goevent.extra.VENUE_ID",
                                marker.getVenueId());
                        extras.putBoolean("com.allevan.android.goevent.extra.HAS_DATA", true);
                        extras.putBoolean("com.allevan.android.goevent.extra.HIDE_LOCATE_ON_MAP", true);
                        Intent intent = FeatureHelper.createModalFragmentActivity(getContext(),
                                VenueScheduleListFragment.class, extras);
                        startActivity(intent);
                    }
                }
            }
        });

        // The itinerary button appears when there is no map, or when a single venue is shown on a
        // geolocated map; it calls openExternalMaps.
        if (map == null || (venueInfos != null && map.hasGeolocatedBackground())) {
            ImageView actionButton = new ImageView(getContext());
            actionButton.setImageDrawable(new AutoColorDrawableAutoPressed(getContext(), "ic_action_bar_itinerary", "menubar_global"));
            actionButton.setId(R.id.action_bar_itinerary);
            actionButton.setContentDescription(GOTextManager.from(getContext())
                    .getString(100602));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openExternalMaps();
                }
            });
            getMenuBar().setCustomRightButton(actionButton);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GOBackground.setBackground(getActivity());

        // Both tile providers are built before the GoogleMap exists and receive the map, which may
        // be null; they are only attached to the map in initMap or onMapUpdated.
        overlayTileProvider = new CustomTileProvider(getContext(), false, map, 2);
        backgroundTileProvider = new CustomTileProvider(getContext(), true, map);

        // Everything that needs the GoogleMap runs from this callback, so initMap never runs
        // before googleMap is set.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMapFragment.this.googleMap = googleMap;
                // A tap on empty map hides the footer and clears both the venue and friend
                // selection.
                GoogleMapFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        hideFooter();

                        if (mSelectedMarker != null) {
                            mSelectedMarker.setSelected(getActivity(), false);
                            mSelectedMarker = null;
                        }

                        if (selectedFriendMarker != null) {
                            selectedFriendMarker.setSelected(false);
                            selectedFriendMarker = null;
                            selectedFriend = null;
                        }
                    }
                });
                // The camera listener is registered before initMap so the first camera change can
                // run the initial framing in onCameraChange.
                GoogleMapFragment.this.googleMap.setOnCameraChangeListener(GoogleMapFragment.this);
                initMap();

                // The my-location layer is requested only for real-world maps (no map, or a
                // geolocated background); granted turns the layer and its button on, refused or
                // needing explanation turns both off.
                if (map == null || map.hasGeolocatedBackground()) {
                    PermissionHelper.with(GoogleMapFragment.this.getActivity())
                            .checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,new PermissionHelper.RequestPermissionListener() {
                                        @Override
                                        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                                            GoogleMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                            GoogleMapFragment.this.googleMap.setMyLocationEnabled(true);
                                        }

                                        @Override
                                        public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
                                            GoogleMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                                            GoogleMapFragment.this.googleMap.setMyLocationEnabled(false);
                                        }

                                        @Override
                                        public void moreExplanationsNeeded(String permission, int code) {
                                            GoogleMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                                            GoogleMapFragment.this.googleMap.setMyLocationEnabled(false);
                                        }
                                    }
                            );
                }
            }
        });
    }

    /**
     * Called once from onMapReady; the order matters because the tag formatter must exist before
     * the loader starts and before hasTagFilter decides which filter buttons are built.
     */
    public void initMap() {
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        googleMap.setOnMarkerClickListener(this);
        if (map != null) {

            // Friend finder is only used when the map is not showing a single venue
            if (map.isFriendFinderActivated() && this.venueInfos == null) {

                // Friend finder is enabled only for a map with it activated and no single venue;
                // friendMarkers is created only here.
                hasFriendsFinder = true;
                FriendsFinderManager.from(getContext()).addListener(this);
                // Re-applies the manager's own current sharing setting.
                FriendsFinderManager.from(getContext())
                        .setPositionSharing(
                                FriendsFinderManager.from(getContext())
                                        .isFriendSharingActivated());

                friendMarkers = new HashMap<String, FriendMarker>();
            }

            advancedMode = GOConfigManager.from(getContext()).getBoolean("map_is_advanced");

            // A geolocated background uses the normal base map with compass; otherwise the base
            // map is hidden and only tile layers are drawn.
            if (map.hasGeolocatedBackground()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setCompassEnabled(true);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                googleMap.getUiSettings().setCompassEnabled(false);
            }

            GOMapManager.from(getContext()).addOnMapChangeListener(this);

            venuesIds = GOMapManager.from(getContext()).getVenuesIds(map);
            // With ARGS_FILTER_TAG_IDS the formatter also gets the tag ids to exclude from the
            // list; otherwise it uses only the venue ids.
            int[] filterTagIds = getArguments().getIntArray(ARGS_FILTER_TAG_IDS);
            if (filterTagIds != null) {
                int[] ignoredFromListTagIds = getArguments().getIntArray(ARGS_EXCLUDED_FROM_LIST_TAG_IDS);
                tagFormatter = new MapTagFormatter(getContext(),
                        this, filterTagIds, ignoredFromListTagIds, venuesIds, advancedMode);
            } else tagFormatter = new MapTagFormatter(getContext(), this, venuesIds, advancedMode);

            hasTagFilter = advancedMode && ((tagFormatter.getTagList().size() != 0));

            // Outside advanced mode an overlay hides the base map even on a geolocated map; the
            // overlay sits at z-index 2 above the background layer at z-index 1.
            if (map.hasOvelray()) {
                if (!advancedMode) googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                tileOverlay = googleMap.addTileOverlay(
                        new TileOverlayOptions()
                                .tileProvider(overlayTileProvider)
                                .zIndex(2)
                );

                if (!map.hasGeolocatedBackground()) {
                    googleMap.addTileOverlay(
                            new TileOverlayOptions()
                                    .tileProvider(backgroundTileProvider)
                                    .zIndex(1)
                    );
                }
            }

            // The empty state is configured here but shown only when the map has neither overlay
            // nor geolocated background; setEmptyStateVisible also hides the footer.
            statefulView.setState(StatefulView.STATE_EMPTY);
            statefulView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
            statefulView.setImageResources("design_general_empty");

            setEmptyStateVisible(!map.hasOvelray().booleanValue() && !map.hasGeolocatedBackground());
        } else {
            Log.e(logTag, "Map with id " + getArguments().getInt(ARGS_MAP_ID) + " doesn't exist");
        }

        // Without a map the single venue is placed from its own coordinates at zoom 19, stored in
        // mMarkerMap so onMarkerClick recognises it, and opened in the footer once the map has
        // finished loading.
        if (venueInfos != null && map == null) {
            mapView.setVisibility(View.VISIBLE);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(venueInfos.getLatitude(), venueInfos.getLongitude()))
                    .zoom(19).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            final GOMarker venueMarker = GOMarker.create(googleMap, venueInfos);
            mMarkerMap.put(venueMarker.getId(), venueMarker);
            venueMarker.setSelected(getContext(), true);
            mSelectedMarker = venueMarker;

            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    onMarkerClick(venueMarker.getMarker());
                }
            });
        }

        // With ARGS_SELECTED_TAG_ID the formatter gets that tag and the loader is not restarted
        // here; otherwise loader 768 is started, which leads to onCreateLoader and onLoadFinished.
        if (map != null) {
            int tagSelectedId = getArguments().getInt(ARGS_SELECTED_TAG_ID, -1);
            if (tagSelectedId != -1) {
                tagFormatter.setCurrentTag(
                        GOTagManager.from(getContext())
                                .getTag(GOUtils.BaseType.VENUE, tagSelectedId));
            } else {
                getLoaderManager().restartLoader(768, null, this);
            }
        }

        // The button shows the current tag's text, or a default text from the text manager when no
        // tag is selected.
        if (hasTagFilter) {
            String filterButtonTitle = tagFormatter.getCurrentTag() == null ?
                    GOTextManager.from(getContext()).getString(51301) :
                    tagFormatter.getCurrentTag().getText();

            tagFilterButton = new GOFilterPickerButton(getContext(),
                    "barcontainer_text",
                    "barcontainer_background",
                    "barcontainer_background_pressed");
            tagFilterButton.setText(filterButtonTitle);
            tagFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFilterPicker(filterList);
                }
            });
        }

        if (hasFriendsFinder) {
            friendsFilterButton = new GOFilterPickerButton(getContext(),
                    "toolbar_icon_disabled",
                    "barcontainer_background",
                    "barcontainer_background_pressed");
            friendsFilterButton.setText(GOTextManager.from(getContext()).getString(106501));
            friendsFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFriendsFinder();
                }
            });
        }

        // Both buttons share filterView with half-dp margins, truncated to whole pixels: at
        // density 2.0 each margin is 1 px, at density 1.5 it is 0 px.
        if (hasTagFilter && hasFriendsFinder) {
            LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) tagFilterButton.getLayoutParams();
            params.rightMargin = (int) ((getResources().getDisplayMetrics().density) * 0.5f);

            LinearLayout.LayoutParams params2 =  (LinearLayout.LayoutParams) friendsFilterButton.getLayoutParams();
            params2.leftMargin = (int) ((getResources().getDisplayMetrics().density) * 0.5f);

            filterView.addView(tagFilterButton);
            filterView.addView(friendsFilterButton);
            filterView.setVisibility(View.VISIBLE);
        } else {
            // A lone button takes the menu bar's centre instead, and the default logo is turned
            // off there; filterView stays hidden.
            if (hasTagFilter) {
                tagFilterButton.setPressedMode(GOFilterPickerButton.PressedMode.TEXT);
                getMenuBar().setCenterView(tagFilterButton);
                displayDefaultLogoInMenubar = false;
            }
            else if (hasFriendsFinder) {
                friendsFilterButton.setPressedMode(GOFilterPickerButton.PressedMode.TEXT);
                getMenuBar().setCenterView(friendsFilterButton);
                displayDefaultLogoInMenubar = false;
            }

            filterView.setVisibility(View.GONE);
        }
    }

    /**
     * MapView requires the host to forward onResume, onPause, onDestroy, onSaveInstanceState and
     * onLowMemory.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Releases what initMap set up: markers, the image cache, the map manager and friend finder
     * listeners, and the menu bar changes made in onCreateView or initMap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (googleMap != null) {
            googleMap.clear();
        }

        mMarkerMap.clear();

        if (mSelectedMarker != null) {
            mSelectedMarker = null;
        }

        ImageCache.from(getContext()).flush();

        GOMapManager.from(getContext()).removeOnMapChangeListener(this);

        mapView.onDestroy();

        if (getActivity() instanceof MenuBarOwner) ((MenuBarOwner)getActivity()).resetMenuBar();

        FriendsFinderManager.from(getContext()).removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        Bundle mapViewSaveState = new Bundle();
        mapView.onSaveInstanceState(mapViewSaveState);
        outInstanceState.putBundle("mapStateData", mapViewSaveState);
        super.onSaveInstanceState(outInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * "NO_ANALYTICS" is reported when neither venue infos nor a resolved map produced a name.
     */
    @Override
    public String getMetricsViewName() {
        return metricsViewName != null ? metricsViewName : "NO_ANALYTICS";
    }

    /**
     * First updates the walking-time accessory, then handles the marker as a venue or a friend;
     * returning true for a known marker stops the map's default marker behaviour, false leaves it
     * to the map.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean isMarkerClickHandled = false;

        // A distance needs both the location layer enabled and a current fix; otherwise the
        // accessory is hidden.
        if (googleMap.isMyLocationEnabled() && googleMap.getMyLocation() != null) {
            TextView footerText = (TextView) rightFooterView
                    .findViewById(R.id.map_footer_right_distance_time_text);
            rightFooterView.setVisibility(View.VISIBLE);

            float[] results = new float[1];
            Location.distanceBetween(googleMap.getMyLocation().getLatitude(),
                    googleMap.getMyLocation().getLongitude(),
                    marker.getPosition().latitude,
                    marker.getPosition().longitude, results);

            // Under 25 m a fixed text is shown instead of a time.
            if (results[0] < 25) {
                footerText.setText(GOTextManager.from(getContext()).
                        getString(106523));
            } else {
                // minutes = floor(meters * 60 / 2500): 1000 m gives 24 minutes and is shown; 1300
                // m gives 31 minutes, which exceeds 30 and hides the accessory.
                final float walkingSpeedKMPH = 2.5f;

                // The distance is in meters, the walking time is displayed in minutes
                int durationInMinutes = (int) Math.floor((results[0] * 60) / (walkingSpeedKMPH*1000));

                if (durationInMinutes <= 30) {
                    footerText.setText(GOTextManager.from(getContext()).
                            getStringQuantity(106530,
                                    durationInMinutes, durationInMinutes));
                } else {
                    rightFooterView.setVisibility(View.GONE);
                }
            }
        } else {
            rightFooterView.setVisibility(View.GONE);
        }

        // Selecting a venue deselects the previous venue marker, or, when there is none, clears
        // the friend selection.
        if (mMarkerMap.get(marker.getId()) != null) {
            final GOMarker venueMarker = mMarkerMap.get(marker.getId());

            if (mSelectedMarker != null) mSelectedMarker.setSelected(getContext(), false);
            else if (selectedFriendMarker != null) {
                selectedFriendMarker.setSelected(false);
                selectedFriendMarker = null;
                selectedFriend = null;
            }

            mSelectedMarker = venueMarker;
            venueMarker.setSelected(getContext(), true);

            showFooter();

            footerCell.setTitle(venueMarker.getVenueTitle());
            footerCell.setSubtitle(venueMarker.getVenueSubtitle());
            footerCell.setTag(venueMarker);
            footerCell.setImageMode(GoogleMapFooterCell.ImageMode.Photo);

            // The footer image is the venue photo thumbnail when a photo suffix exists, else the
            // tag's footer image in Tag mode, else the image view is hidden.
            if (!TextUtils.isEmpty(venueMarker.getVenuePhotoSuffix())) {

                GOImageManager.from(getContext())
                        .setThumbnailImage(footerCell.getImageView(),
                                GOUtils.BaseType.VENUE,
                                venueMarker.getVenueId(),
                                venueMarker.getVenuePhotoSuffix());

            } else {
                GOTagManager.VenueTag tag = mSelectedMarker.getTag();
                if (tag != null) {
                    BitmapDrawable tagDrawable = GOMarker.getTagFooterDrawable(
                            getContext(), tag.getId(), tag.imageSuffix);

                    if (tagDrawable != null) {
                        footerCell.setImageMode(GoogleMapFooterCell.ImageMode.Tag);
                        footerCell.getImageView().setImageDrawable(tagDrawable);
                    } else {
                        footerCell.hideImageView();
                    }
                } else
                    footerCell.hideImageView();
            }

            // The icon and the footer's clickability follow the same rule: the venue must have a
            // detail type other than NONE and the screen must not be in single-venue mode.
            footerClickableIcon.setVisibility(venueMarker.getVenueDetailType() !=
                    SQLiteColumns.Venue.DetailType.NONE.getType() && venueInfos == null ?
                    View.VISIBLE :  View.GONE);
            footer.setClickable(venueMarker.getVenueDetailType() !=
                    SQLiteColumns.Venue.DetailType.NONE.getType() && venueInfos == null);

            isMarkerClickHandled = true;

        } else if (friendMarkers.get(marker.getId()) != null) {
            // A friend marker replaces any previous selection; the footer shows the friend's name,
            // the time since their last location update and their picture, and cannot be tapped.
            FriendMarker friendMarker = friendMarkers.get(marker.getId());
            if (selectedFriendMarker != null) {
                selectedFriendMarker.setSelected(false);
                selectedFriend = null;
            } else if (mSelectedMarker != null) {
                mSelectedMarker.setSelected(getContext(),false);
                mSelectedMarker = null;
            }

            selectedFriendMarker = friendMarker;
            selectedFriend = selectedFriendMarker.getFriend();

            friendMarker.setSelected(true);

            footerCell.setImageMode(GoogleMapFooterCell.ImageMode.Tag);
            showFooter();

            footerClickableIcon.setVisibility(View.GONE);
            footerCell.setTitle(friendMarker.getFriend().getName());
            footerCell.setSubtitle(GCDateUtils.friendFinderLastLocationIntervalFromNow(getContext(), friendMarker.getFriend().getLastLocationUpdateDate()));

            // Picasso loads the friend picture asynchronously with a rounded transform into the
            // footer image view.
            Picasso.with(activity).load(friendMarker.getFriend().getPicture()).transform(new RoundedImageTransformation()).into(footerCell.getImageView());

            this.footer.setClickable(false);

            isMarkerClickHandled = true;
        }

        return isMarkerClickHandled;
    }

    /**
     * Called by the formatter once its tag list is ready; filterList is only created when the list
     * has at least one entry.
     */
    @Override
    public void onTagFormatterInitialized(ListTagFormatter tagFormatter) {
        List tagList = tagFormatter.getTagList();
        if (tagList != null && tagList.size() > 0) {
            // Inserts an extra entry with id -2 at index 1, right after the list's first entry,
            // before the list is wrapped for the picker.
            tagList.add(1, new GOTagManager.Tag(-2, "", GOTextManager.from(getContext()).getString(51305), null));
            filterList = new GOFilterList(tagFormatter.getMainSelectorText(getContext()), GOTextManager.from(getContext()).getString(51302), tagList);

            // Keeps the picker's highlighted item in line with the formatter's current tag.
            if (tagFormatter.getCurrentTag() != null) {
                filterList.setCurrentItem(tagFormatter.getCurrentTag());
            }
        }
    }


    // ------------------
    // Tag filter
    // ------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reapplies the tag chosen in the picker before the loader is built, so a restarted loader
        // keeps the filter.
        if (selectedTag != null) {
            tagFormatter.setCurrentTag(selectedTag);
        }

        // Only %3$s appears in the pattern, so the first two format arguments are ignored and
        // venuesIds fills the IN list; Locale.US keeps the formatting independent of the device
        // locale. DetailViewType is 0 when the venue has a photo, description or either link, else
        // 1 when can_associate_shows is 1, else -1; the footer compares it against the
        // SQLiteColumns detail types.
        return new GOSQLiteCursorLoader(
                getContext(),
                String.format(Locale.US,
                        "SELECT Venues._id              AS Id, " +
                                "Venues.title            AS Title, " +
                                "Venues.subtitle         AS Subtitle, " +
                                "Venues.description      AS Description, " +
                                "Venues.photo_suffix     AS PhotoSuffix, " +
                                "Venues.gps_latitude     AS Latitude, " +
                                "Venues.gps_longitude    AS Longitude, " +
                                "0            AS VenueDistance, " +
                                "Venues.tags AS Tags, Venues.can_associate_shows AS Landmark, " +
                                "CASE WHEN " +
                                "Venues.photo_suffix IS NOT NULL OR " +
                                "Venues.description IS NOT NULL OR " +
                                "Venues.link1 IS NOT NULL OR " +
                                "Venues.link2 IS NOT NULL " +
                                "THEN 0 " +
                                "ELSE " +
                                "CASE WHEN " +
                                "Venues.can_associate_shows = 1 " +
                                "THEN 1 ELSE -1 END " +
                                "END " +
                                "AS DetailViewType" +
                                " FROM Venues" +
                                " WHERE " +
                                "Venues._id IN (%3$s)" +
                                " ##TAG_FILTER##",
                        0, 0, venuesIds),
                tagFormatter, true, null, null
        );
    }

    /**
     * Each load replaces all venue markers, so selections and the focused marker from the previous
     * load are dropped first.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Remove all the markers and prepare the associate map container
        for (GOMarker m : mMarkerMap.values()) {
            m.remove();
        }

        mMarkerMap.clear();

        mSelectedMarker = null;
        selectedFriendMarker = null;
        focusedMarker = null;

        if (data != null) {

            // With zero rows the previous builder is kept; moveCameraToVenues ignores it because
            // mMarkerMap is then empty.
            if (data.getCount() > 0) {
                venuesBoundsBuilder = new LatLngBounds.Builder();
            }

            while (data.moveToNext()) {
                int venueId = GCCursor.getInt(data, "Id");

                // In single-venue mode with a venue id only the matching row gets a marker and the
                // loop stops there; otherwise every row gets one.
                if (venueInfos != null && venueInfos.getVenueId() != null) {
                    if (venueId == venueInfos.getVenueId()) {
                        addVenueMarker(venueId, data);
                        break;
                    }
                } else {
                    addVenueMarker(venueId, data);
                }
            }
            // The cursor is closed here after reading all rows.
            data.close();
        }


        // Before the first camera change the camera is left alone, since onCameraChange will do
        // the framing with these markers.
        if (initialCameraSet) {
            moveCameraToVenues();
        }

        // In single-venue mode the footer opens on the venue's marker right away, if the query
        // gave its row.
        if (venueInfos != null && venueInfos.getVenueId() != null && !mMarkerMap.isEmpty()) {
            // Setting VISIBLE first means showFooter, which animates only from INVISIBLE, skips
            // its slide and the footer appears at once.
            footer.setVisibility(View.VISIBLE);
            Marker m = mMarkerMap.values().iterator().next().getMarker();
            onMarkerClick(m);
        } else if (initialCameraSet && focusedMarker != null) {
            // After a reload the focused venue is reselected and shown in the footer.
            onMarkerClick(focusedMarker.getMarker());
        } else {
            hideFooter();
        }

        // The map view may have been hidden by the empty state or the layout; it is shown once
        // markers exist.
        if (mapView.getVisibility() == View.GONE) mapView.setVisibility(View.VISIBLE);
    }

    /**
     * Requires map to be set and to have a location for this venue id; the marker uses the map's
     * override coordinates, not the cursor's latitude and longitude columns.
     */
    private void addVenueMarker(int venueId, Cursor data) {
        VenueLocation venueLocation = map.getVenueLocations().get(venueId);
        LatLng latLng = new LatLng(venueLocation.getLatitudeOverride(), venueLocation.getLongitudeOverride());

        // Every marker's position is added to the bounds that moveCameraToVenues fits the camera
        // to.
        venuesBoundsBuilder.include(latLng);

        GOMarker marker = GOMarker.create(googleMap, latLng);
        marker.setVenueId(venueId);
        marker.setVenueTitle(GCCursor.getString(data, "Title"));

        String subtitle = GCCursor.getString(data, "Subtitle");
        String description = GCCursor.getString(data, "Description");

        // The subtitle falls back to the description with its HTML markup stripped to plain text
        // when the subtitle is empty.
        if (subtitle != null && !subtitle.isEmpty()) {
            marker.setVenueSubtitle(subtitle);
        } else if (description != null && !description.isEmpty()) {
            marker.setVenueSubtitle(Html.fromHtml(description).toString());
        }

        marker.setVenuePhotoSuffix(GCCursor.getString(data, "PhotoSuffix"));
        marker.setVenueDetailType(GCCursor.getInt(data, "DetailViewType"));

        // The Landmark column is can_associate_shows, so a value of 1 marks the venue as a
        // landmark.
        marker.setLandmark(GCCursor.getInt(data, "Landmark") == 1);

        // The formatter picks the tag for the current cursor row; its image is used in the footer
        // when the venue has no photo.
        marker.setTag((GOTagManager.VenueTag) tagFormatter.getTagCurrentItem(getContext(), data));
        marker.setVisible(true);

        mMarkerMap.put(marker.getId(), marker);

        if (focusedVenueLocation != null && focusedVenueLocation.getVenueId() == venueId) {
            focusedMarker = marker;
        }

        // Draws the new marker in its unselected style.
        marker.setSelected(getContext(), false);
    }

    /**
     * The cursor is closed in onLoadFinished, so there is nothing held to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // NO-OP
    }

    /**
     * The map has been updated in the background.
     */
    @Override
    public void onMapUpdated() {
        // ARGS_MAP_ID is read without a default here, unlike in onCreateView.
        map = GOMapManager.from(getContext()).getMaps().
                get(getArguments().getInt(ARGS_MAP_ID));

        // The map is updated in the background, so the map changes are posted to the main looper.
        Handler uiHandler = new Handler(getContext().getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first time an overlay appears both layers are added with the same z order as
                // initMap; once added, clearing the overlay cache makes the map request fresh
                // tiles from the provider.
                if (tileOverlay == null) {
                    if (map.hasOvelray()) {
                        if (!map.hasGeolocatedBackground()) {
                            googleMap.addTileOverlay(
                                    new TileOverlayOptions()
                                            .tileProvider(backgroundTileProvider)
                                            .zIndex(1));
                        }

                        tileOverlay = googleMap.addTileOverlay(
                                new TileOverlayOptions()
                                        .tileProvider(overlayTileProvider)
                                        .zIndex(2)
                        );
                    }
                } else {
                    tileOverlay.clearTileCache();
                }

                // The empty state is recomputed because the update may add or remove the overlay
                // or geolocated background.
                setEmptyStateVisible(!map.hasOvelray().booleanValue() && !map.hasGeolocatedBackground().booleanValue());
            }
        });

    }

    /**
     * Open an external navigation app for the user.
     */
    private void openExternalMaps() {
        // Without the location layer there is no start point, so the method ends in the error
        // toast.
        Location myLocation;
        if (googleMap.isMyLocationEnabled()) {
            myLocation = googleMap.getMyLocation();
        } else {
            myLocation = null;
        }

        boolean hasError = true;

        if (myLocation != null) {
            double venueLat, venueLong;
            // With a map, the destination is the requested venue where the map places its marker.
            VenueLocation venueLocation = map != null && venueInfos.getVenueId() != null ? map.getVenueLocations().get(venueInfos.getVenueId()) : null;
            // Without a matching map location the venue's own coordinates are used.
            if (venueLocation == null) {
                venueLat = venueInfos.getLatitude();
                venueLong = venueInfos.getLongitude();
            } else {
                venueLat = venueLocation.getLatitudeOverride();
                venueLong = venueLocation.getLongitudeOverride();
            }

            // The navigation URI is tried first; when no app handles it, the web directions URL
            // with start, destination and language is opened instead. Locale.US keeps dots as
            // decimal separators, so 48.5 never becomes "48,5".
            final String GOOGLE_MAPS_ITINERARY_URL = "http://maps.google.com/maps?f=d&source=s_d&saddr=%f,%f&daddr=%f,%f&hl=%s&mra=ltm&ttype=dep&noexp=0&noal=0&sort=def&ie=UTF8";
            final String GOOGLE_NAVIGATION_URL = "google.navigation:q=%f,%f&mode=d";

            String fallback = String.format(Locale.US, GOOGLE_MAPS_ITINERARY_URL,
                    myLocation.getLatitude(), myLocation.getLongitude(),
                    venueLat, venueLong,
                    GOLocaleManager.from(getContext()).getLanguageStringCode());

            String uriString = String.format(Locale.US, GOOGLE_NAVIGATION_URL, venueLat, venueLong);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

                // resolveActivity checks for a handler before launching; if the fallback has none,
                // ActivityNotFoundException leaves hasError true and the toast is shown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                }


                // The metrics event is sent only after a launch succeeds.
                GOMetricsManager.from(getContext()).sendEvent("external_maps", "open", null, null);
                hasError = false;

            } catch (ActivityNotFoundException exception) {}
        }

        if (hasError) {
            GCToastUtils.showShortToast(getContext(),
                    GOTextManager.from(getContext())
                            .getString(102716), "ERROR_DEFAULT");
        }
    }

    // ------------------
    // Fly around
    // ------------------

    @Override
    public void onCameraChange(CameraPosition position) {
        // Only maps with an id take part in framing and clamping; single-venue screens without a
        // map place their camera in initMap.
        if (map != null) {
            // The first camera change frames the venues and opens the focused venue's footer.
            if (!initialCameraSet) {
                initialCameraSet = true;
                moveCameraToVenues();

                // focusedMarker is set only in addVenueMarker, when a loaded row matches the
                // focused venue; venues loaded later are focused by onLoadFinished.
                if (focusedMarker != null) {
                    onMarkerClick(focusedMarker.getMarker());
                    focusedMarker.setSelected(getContext(), true);
                }
            } else if (map != null && map.hasOvelray() && !isAnimating) {
                // Later changes are corrected only on overlay maps and only when no correction is
                // already running; zooming past the overlay's maximum animates back to it over
                // 1000 ms.
                if (position.zoom > map.getOverlayMaxZoomLevel()) {
                    // Zoomed in past the overlay's maximum level
                    googleMap.animateCamera(
                            CameraUpdateFactory.zoomTo(map.getOverlayMaxZoomLevel()),
                            1000,
                            cameraCallback);
                } else if (!map.hasGeolocatedBackground() && map.hasOvelray()) {
                    // On image-only maps the tile under the camera centre is computed with a
                    // Mercator projection at the truncated zoom, so zoom 15.7 looks up level 15.
                    MercatorProjection projection = new MercatorProjection();
                    MercatorProjection.GeoPoint geoPoint = projection.fromLatLngToTilePos(position.target, (int) position.zoom);

                    Tile tile = overlayTileProvider.getTile((int) geoPoint.x, (int) geoPoint.y, (int) position.zoom);

                    CameraPosition update = null;
                    Boolean isShowingWholeMap = false;

                    // Zooming out below the overlay's minimum sends the camera back to zoomLevel
                    // at the same target.
                    if (position.zoom < map.getOverlayMinZoomLevel()) {
                        isShowingWholeMap = true;
                        update = new CameraPosition.Builder()
                                .target(position.target)
                                .zoom(zoomLevel)
                                .build();
                    }

                    // When the provider returns its ZERO_TILE for the centre tile, the camera is
                    // sent back to the map centre, at zoomLevel when also zoomed out too far, else
                    // at the current zoom.
                    if (tile == overlayTileProvider.ZERO_TILE) {
                        isAnimating = true;
                        if (!isShowingWholeMap) {
                            update = new CameraPosition.Builder()
                                    .target(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()))
                                    .zoom(position.zoom)
                                    .build();
                        } else {
                            update = new CameraPosition.Builder()
                                    .target(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()))
                                    .zoom(zoomLevel)
                                    .build();
                        }
                    }

                    if (update != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(update), cameraCallback);
                    }
                }
            }
        }
    }

    /**
     * Called from the first onCameraChange and after later loads; the first call also records
     * zoomLevel.
     */
    private void moveCameraToVenues() {

        isAnimating = true;

        // The first call jumps instantly to a box around the focused venue or the map centre and
        // reads back the zoom that box produced.
        if (zoomLevel == null) {
            if (focusedVenueLocation != null) {
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                                boundsAround(
                                        new LatLng(
                                                focusedVenueLocation.getLatitudeOverride(),
                                                focusedVenueLocation.getLongitudeOverride()),
                                        map.getOverlayMaxZoomLevel()
                                ),
                                0)
                );
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsAround(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()), map.getCenterRadius()), 0));
            }

            zoomLevel = googleMap.getCameraPosition().zoom;
        }

        // Then the camera animates to the focused venue at zoomLevel, or fits all venue markers
        // with 100 px padding, or falls back to the map centre when both centre coordinates are
        // non-zero.
        if (focusedVenueLocation != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(focusedVenueLocation.getLatitudeOverride(), focusedVenueLocation.getLongitudeOverride()), zoomLevel), cameraCallback);
        } else if (venuesBoundsBuilder != null && !mMarkerMap.isEmpty()) {
            // The bounds hold the venues with a marker; a single venue without its row has none.
            // The 100 px padding keeps edge venues away from the screen border.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(venuesBoundsBuilder.build(), 100), cameraCallback);
        } else if (map.getCenterLatitude() != 0.0d && map.getCenterLongitude() != 0.0d) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()), zoomLevel), cameraCallback);
        }
    }

    /**
     * Builds a box from the four points at distance dist from center in the north, east, south and
     * west bearings.
     */
    private LatLngBounds boundsAround(LatLng center, double dist) {
        return new LatLngBounds.Builder()
                .include(GoogleMapUtils.computeOffset(center, dist, 0.0))
                .include(GoogleMapUtils.computeOffset(center, dist, 90.0))
                .include(GoogleMapUtils.computeOffset(center, dist, 180.0))
                .include(GoogleMapUtils.computeOffset(center, dist, 270.0)).build();
    }

    // ------------------
    // Friend finder feature
    // ------------------

    @Override
    public void onLocationProviderChanged() {
        // NO-OP
    }

    @Override
    public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus status) {
        // NO-OP
    }

    /**
     * May be called off the main thread, so the metric is sent here and the marker work is posted
     * to the UI thread through the attached activity.
     */
    @Override
    public void onFriendsListUpdated(List<Friend> friendsList) {
        this.friends = friendsList;

        GOMetricsManager.from(getContext()).sendEvent("feature_friends_finder", "update_friends_markers", String.valueOf(friendsList.size()), null);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bounds are rebuilt from scratch and include only friends with a position.
                friendsBoundsBuilder = new LatLngBounds.Builder();

                // Create or update the marker on the map
                boolean exist;

                for (Friend friend : friends) {
                    if (friend.getPosition() != null) {

                        friendsBoundsBuilder.include(friend.getPosition());

                        exist = false;
                        // Existing markers are matched to friends by upid and updated in place; a
                        // friend with no match gets a new marker.
                        for (FriendMarker friendMarker : friendMarkers.values()) {
                            if (friendMarker.getFriend().getUpid().equals(friend.getUpid())) {
                                friendMarker.updateFriendInfos(friend);
                                exist = true;
                                break;
                            }
                        }

                        // If the friend marker does not exist yet then we create a new one
                        if (!exist) {
                            FriendMarker marker = FriendMarker.create(activity, googleMap, friend);
                            friendMarkers.put(marker.getId(), marker);
                        }

                        // Check if it's the friend we have previously selected from the fragment list
                        if (selectedFriend != null && friend.getUpid().equals(selectedFriend.getUpid())) {
                            // The selected friend takes the fresh marker id from the list so
                            // onFriendSelected can find its marker.
                            selectedFriend.setMarkerId(friend.getMarkerId());
                            onFriendSelected(selectedFriend);
                        }
                    }
                }

                // Check if the marker on the map is not related to a friend on the list then remove this marker from the map
                for (FriendMarker friendMarker : new java.util.ArrayList<FriendMarker>(friendMarkers.values())) {
                    // Iteration runs over a copy of the values so markers can be removed from
                    // friendMarkers inside the loop. A marker whose friend is gone from the list
                    // or has no position is removed; the others take friendsVisible.
                    exist = false;
                    for (Friend friend : friends) {
                        if (friend.getPosition() != null && friendMarker.getFriend().getUpid().equals(friend.getUpid())) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        friendMarker.getMarker().remove();
                        friendMarkers.remove(friendMarker.getId());

                        // The footer is hidden when the removed marker was the selected one.
                        if (selectedFriendMarker != null && friendMarker.getId() == selectedFriendMarker.getId()) {
                            hideFooter();
                        }
                    }
                    else {
                        friendMarker.getMarker().setVisible(friendsVisible);
                    }
                }

                // Report the number of friends shown on the map
                FriendsFinderManager.from(getActivity()).updateMaxFriendOnMap(friends.size());
            }
        });
    }

    @Override
    public void onFriendsListUpdateError(int error) {
        // no op
    }

    /**
     * Hiding the footer first keeps it from describing a marker on a map that is about to be
     * hidden; filterView comes back only when both filter buttons share it.
     */
    private void setEmptyStateVisible(Boolean empty) {
        hideFooter();

        if (empty) {
            statefulView.setVisibility(View.VISIBLE);
            filterView.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        } else {
            statefulView.setVisibility(View.GONE);
            if (hasTagFilter && hasFriendsFinder) {
                filterView.setVisibility(View.VISIBLE);
            }
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity reference lives only between attach and detach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Slides the footer up from below the fragment's view while the map's bottom padding grows by
     * the same height over 300 ms, keeping map controls above the footer. Example: view height
     * 1000 and footer height 150 move y from 1000 to 850 and padding from 0 to 150.
     */
    private void showFooter() {
        // Only runs from INVISIBLE, the state hideFooter leaves behind.
        if (footer.getVisibility() == View.INVISIBLE) {

            ObjectAnimator footerAnim = ObjectAnimator.ofFloat(footer, "y", getView().getHeight() - footer.getHeight());
            footerAnim.setDuration(300);

            footer.setY(getView().getHeight());
            footer.setVisibility(View.VISIBLE);

            final ValueAnimator slideAnimator = ValueAnimator
                    .ofInt(0, footer.getHeight());

            // Grow the map's bottom padding along with the footer so the map controls stay visible
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The animated value is an Integer; it is turned into the map's bottom padding
                    // in pixels.
                    googleMap.setPadding(0, 0, 0, Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300).play(footerAnim).with(slideAnimator);
            animatorSet.start();
        }
    }

    /**
     * Reverse of showFooter: y goes to the view height plus the footer height, padding shrinks to
     * 0, and the end listener sets INVISIBLE so the next showFooter animates again.
     */
    private void hideFooter() {
        if (footer.getVisibility() == View.VISIBLE) {

            ObjectAnimator footerAnim = ObjectAnimator.ofFloat(footer, "y", getView().getHeight() + footer.getHeight());
            footerAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    footer.setVisibility(View.INVISIBLE);
                }
            });

            final ValueAnimator slideAnimator = ValueAnimator
                    .ofInt(footer.getHeight(), 0);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    googleMap.setPadding(0, 0, 0, Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300).play(footerAnim).with(slideAnimator);
            animatorSet.start();
        }
    }

    /**
     * Request code for the tag picker opened by openFilterPicker.
     */
    static final int TAG_FILTER_REQUEST_CODE = 99;

    /**
     * Request code for the friend picker opened by openFriendsFinder.
     */
    static final int FRIENDS_FINDER_REQUEST_CODE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tag picker returns the whole filter list; its current item becomes the selected tag
        // and the loader is restarted to apply it, with the button falling back to the list title
        // when no tag is chosen.
        if (requestCode == TAG_FILTER_REQUEST_CODE &&
                data != null) {
            filterList = (GOFilterList) data.getSerializableExtra("com.allevan.android.goevent.goframework.args.ARGS_FILTER_LIST");
            GOTagManager.Tag tag = (GOTagManager.Tag) filterList.getCurrentItem();

            selectedTag = tag;

            if (tagFormatter != null) {
                tagFormatter.setCurrentTag(selectedTag);
                getLoaderManager().restartLoader(768, null, this);
            }

            if (tagFilterButton != null) {
                tagFilterButton.setText(tag != null ? tag.getText() : filterList.getTitle());
            }

        } else if (requestCode == FRIENDS_FINDER_REQUEST_CODE &&
                data != null) {
            // Check if the position sharing status has changed during the user navigation in the friend finder
            boolean positionShareChanged = data.getBooleanExtra("args_pos_share_changed", false);

            // Check the visibility status
            boolean showFriends = data.getBooleanExtra("args_should_to_hide_friends", false);
            // The picker's returned flag is applied as the friends' visibility, then the returned
            // friend and list replace the local ones before re-centring and applying the sharing
            // change.
            setFriendsVisible(showFriends);

            // Check if a friend has been selected in the friend list
            selectedFriend = (Friend) data.getSerializableExtra("args_selected_friend");

            // Retrieve the friend list
            friends = (List<Friend>) data.getSerializableExtra("args_friends_list");

            onFriendSelected(selectedFriend);
            onSharePositionChanged(positionShareChanged);
        }
    }

    /**
     * Clears any friend selection and the footer, applies the visibility to every friend marker,
     * and when showing fits the camera to all friends with 100 px padding.
     */
    public void setFriendsVisible(Boolean visible) {
        friendsVisible = visible;

        if (selectedFriendMarker != null) {
            selectedFriendMarker.setSelected(false);
            selectedFriend = null;
        }
        hideFooter();

        // Apply the visibility to all friend markers
        if (friendMarkers != null) {
            for (FriendMarker friendMarker : friendMarkers.values()) {
                friendMarker.getMarker().setVisible(visible);
            }
        }

        // The camera move is skipped for an empty list and for a list holding a single friend with
        // no name.
        if (visible && friendsBoundsBuilder != null && (friends != null && friends.size() != 0 && (friends.size() != 1 || friends.get(0).getName() != null))) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(friendsBoundsBuilder.build(), 100));
        }
    }

    /**
     * Centres on the friend's marker and shows it even when friends are hidden, then selects it
     * once the map has loaded; setOnMapLoadedCallback replaces any earlier callback on the map.
     */
    public void onFriendSelected(Friend selectedFriend) {
        // A friend who shares no position has no marker: there is nothing to centre on.
        if (selectedFriend != null && googleMap != null && friendMarkers.get(selectedFriend.getMarkerId()) != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(friendMarkers.get(selectedFriend.getMarkerId()).getMarker().getPosition()));
            if (!friendsVisible) friendMarkers.get(selectedFriend.getMarkerId()).getMarker().setVisible(true);

            this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if (friendMarkers.get(selectedFriend.getMarkerId()) != null)
                        onMarkerClick(friendMarkers.get(selectedFriend.getMarkerId()).getMarker());
                }
            });
        }
    }

    public void onSharePositionChanged(Boolean isFriendSharingActivated) {
        // Turning sharing off removes every friend marker from the map; turning it on only sends a
        // metrics event.
        if (isFriendSharingActivated == false) {

            if (friendMarkers != null) {
                for (FriendMarker friendMarker : friendMarkers.values()) {
                    friendMarker.getMarker().remove();
                }
                friendMarkers.clear();
            }

        } else {
            GOMetricsManager.from(getContext()).sendEvent("feature_friends_finder", "activate_sharing", "popup", null);
        }

        hideFooter();
    }

    /**
     * The picker receives the list and a flag hiding item colours when the list does not display
     * them, and returns through onActivityResult with request code 99.
     */
    private void openFilterPicker(GOFilterList list) {
        Bundle filterArgs = new Bundle();
        filterArgs.putSerializable("com.allevan.android.goevent.goframework.args.ARGS_FILTER_LIST", list);
        filterArgs.putBoolean("com.allevan.android.goevent.goframework.args.ARGS_NO_COLOR_VIEW",
                !list.getDisplayItemColor());

        Intent intent = FeatureHelper.createModalFragmentActivity(getContext(), GOFilterPickerFragment.class, filterArgs);
        intent.putExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", true);

        startActivityForResult(intent, TAG_FILTER_REQUEST_CODE);
    }

    /**
     * The picker receives the current friend list, which may still be null, and the visibility
     * flag, and returns its choices through onActivityResult with request code 100.
     */
    private void openFriendsFinder() {
        Bundle filterArgs = new Bundle();
        filterArgs.putSerializable("args_friends_list", (Serializable) friends);
        filterArgs.putBoolean("args_friends_visible", friendsVisible);

        Intent intent = FeatureHelper.createModalFragmentActivity(getContext(), FriendsFinderPickerFragment.class, filterArgs);
        intent.putExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", true);

        startActivityForResult(intent, FRIENDS_FINDER_REQUEST_CODE);
    }
}
