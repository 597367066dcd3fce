package com.allevan.android.goevent.derivation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.discover.DiscoverFragment;
import com.allevan.android.goevent.modules.editorial.HtmlFragment;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;
import com.allevan.android.goevent.modules.qrscanner.QRCodeFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderWelcomeFragment;
import com.allevan.android.goevent.modules.timeline.TimelineFragment;
import com.allevan.android.goevent.modules.videos.VideosListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feature registry: maps feature slugs (left menu, home screen, internal://feature/ links) to a screen, either
 * a fragment with its arguments (FragmentIntent) or an activity intent; and builds the intents of the modal
 * one-fragment activity.
 */
public class FeatureHelper {

    /** A fragment screen: its class (clzz, also getFragmentClass()) and its arguments (may be null). */
    public static class FragmentIntent {

        public Class<? extends GOFragment> clzz;
        public Bundle args;

        public Class<? extends GOFragment> getFragmentClass() {
            return clzz;
        }
    }

    /** Makes a feature's screen: a FragmentIntent for a fragment feature, an Intent for an activity feature. */
    private interface Feature {
        Object create(Context context, String slugId);
    }

    /**
     * The features in menu order, one line each, e.g.
     * {@code FEATURES.put("videos", (context, slug) -> fragmentIntent(VideosListFragment.class, null));}
     * A key without "/" also serves the slugs "key/..." (e.g. "url/<encoded url>"). A feature joins once its
     * screen is in the build.
     */
    private static final Map<String, Feature> FEATURES = new LinkedHashMap<>();

    static {
        FEATURES.put("discover", (context, slug) -> fragmentIntent(DiscoverFragment.class, null));
        FEATURES.put("shows", (context, slug) -> fragmentIntent(TimelineFragment.class, festivalDay(context)));
        FEATURES.put("maps", (context, slug) -> firstMap(context));
        FEATURES.put("radio", (context, slug) -> audioPlayer(context, GOAudioConstants.AudioType.AudioTypeDeezerLive, "radio_url"));
        FEATURES.put("playlist", (context, slug) -> audioPlayer(context, GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, "playlist_url"));
        FEATURES.put("infos", (context, slug) -> fragmentIntent(HtmlFragment.class, HtmlFragment.createArgs(200001)));
        FEATURES.put("videos", (context, slug) -> fragmentIntent(VideosListFragment.class, null));
        FEATURES.put("qrcode", (context, slug) -> fragmentIntent(QRCodeFragment.class, null));
        FEATURES.put("musicrecommender", (context, slug) -> fragmentIntent(MusicRecommenderWelcomeFragment.class, null));
        FEATURES.put("url", (context, slug) -> GOIntentHelper.getUrlFragmentIntent(context, slug.substring("url/".length()), true));
    }

    /**
     * Fragment screens already made, one per slug: the main screen keeps the shown screen's arguments, so asking
     * again for the same slug gives an equal screen. An update drops them (flush), as their arguments come from the
     * content.
     */
    private static final Map<String, FragmentIntent> fragmentIntents = new HashMap<>();

    private static FragmentIntent fragmentIntent(Class<? extends GOFragment> clzz, Bundle args) {
        FragmentIntent fragmentIntent = new FragmentIntent();
        fragmentIntent.clzz = clzz;
        fragmentIntent.args = args;
        return fragmentIntent;
    }

    /** Drops the fragment screens made so far, after an update of the content. */
    public static synchronized void flush() {
        fragmentIntents.clear();
    }

    /** The full audio player on the url of the config key urlKey, in the modal over the dimmed screen, as the app's other players open. */
    private static Intent audioPlayer(Context context, GOAudioConstants.AudioType type, String urlKey) {
        Bundle args = new Bundle();
        args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", type);
        args.putString("com.allevan.android.goevent.args.AUDIO_URL", GOConfigManager.from(context).getString(urlKey));
        Intent intent = createModalFragmentActivity(context, GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, args);
        intent.putExtra(GOBlurModalOneFragmentActivity.EXTRA_BLUR_BACKGROUND, true);
        return intent;
    }

    /** The map screen of the event's first map (lowest id); null while there is none. */
    private static FragmentIntent firstMap(Context context) {
        SparseArray<com.allevan.android.goevent.goframework.manager.map.model.Map> maps = GOMapManager.from(context).getMaps();
        if (maps.size() == 0) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt(GoogleMapFragment.ARGS_MAP_ID, maps.keyAt(0));
        return fragmentIntent(GoogleMapFragment.class, args);
    }

    /** The arguments of a day's timeline: today while the festival is on, its first day before and after it. */
    private static Bundle festivalDay(Context context) {
        GOConfigManager config = GOConfigManager.from(context);
        String day = config.getCurrentPeriod() == Constants.GOSchedulePeriod.During
                ? GCSQLiteUtils.sqliteDateString(new Date()) : config.getString("general_date_start");
        Bundle args = new Bundle();
        args.putSerializable("com.allevan.android.goevent.DATE", GCSQLiteUtils.dateFromSQLiteDate(day));
        return args;
    }

    private static Object createFeature(Context context, String slugId) {
        if (slugId == null) {
            return null;
        }
        Feature feature = FEATURES.get(slugId);
        if (feature == null && slugId.contains("/")) {
            feature = FEATURES.get(slugId.substring(0, slugId.indexOf('/')));
        }
        return feature == null ? null : feature.create(context, slugId);
    }

    /** The slugs of the features, in menu order. */
    public static List<String> getFeatures() {
        return new ArrayList<>(FEATURES.keySet());
    }

    /** The fragment screen of a feature; null for an activity feature or an unknown slug. */
    public static synchronized FragmentIntent getFragmentIntentForFeature(Context context, String slugId) {
        FragmentIntent fragmentIntent = fragmentIntents.get(slugId);
        if (fragmentIntent == null) {
            Object screen = createFeature(context, slugId);
            if (screen instanceof FragmentIntent) {
                fragmentIntent = (FragmentIntent) screen;
                fragmentIntents.put(slugId, fragmentIntent);
            }
        }
        return fragmentIntent;
    }

    /** The activity intent of a feature (it may carry the int extra REQUEST_CODE); null for a fragment feature or an unknown slug. */
    public static Intent getIntentForFeature(Context context, String slugId) {
        Object screen = createFeature(context, slugId);
        return screen instanceof Intent ? (Intent) screen : null;
    }

    /**
     * The "maps" feature's screen for the parameters "<map id>[/<focused venue id>]" of internal://googlemap/ and
     * internal://maps/ links; null when there is no map feature.
     */
    public static FragmentIntent getIntentForMapParameters(Context context, String mapParameters) {
        Object screen = createFeature(context, "maps");
        if (!(screen instanceof FragmentIntent)) {
            return null;
        }
        FragmentIntent maps = (FragmentIntent) screen;
        Bundle args = maps.args == null ? new Bundle() : new Bundle(maps.args);
        String[] parameters = mapParameters.split("/");
        args.putInt("com.allevan.android.goevent.fragment.ARGS_MAP_ID", Integer.parseInt(parameters[0]));
        if (parameters.length > 1) {
            args.putInt("com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID", Integer.parseInt(parameters[1]));
        }
        return fragmentIntent(maps.clzz, args);
    }

    /** The intent showing fragmentClass with args in a modal GCOneFragmentActivity. */
    public static Intent createModalFragmentActivity(Context context, Class<?> fragmentClass, Bundle args) {
        return createModalFragmentActivity(context, GCOneFragmentActivity.class, fragmentClass, args);
    }

    /** The intent showing fragmentClass with args in the modal activity hostClass (a GCOneFragmentActivity). */
    public static Intent createModalFragmentActivity(Context context, Class<? extends Activity> hostClass, Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, hostClass);
        intent.putExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        intent.putExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS, args);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
