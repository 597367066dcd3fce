/*
 * Robolectric tests of the full audio player screen, each opening it as a blurred modal over a
 * local web server that answers the Deezer, SoundCloud, Spotify and podcast requests from files
 * written under a temporary root. Each test writes the JSON or RSS the screen will fetch and
 * registers playable media for the track URLs. It then opens the screen and runs the services it
 * starts, which is where the lists get loaded. Finally it drives the shared GOAudioManager and the
 * screen's buttons and checks the resulting player status, list rows, started intents, dialogs and
 * broadcasts. setUp and tearDown clear the user session and release the player, so no test
 * inherits another's playback or sign-in.
 */
package com.allevan.android.goevent.modules.base.audio.player;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.goframework.audio.deezer.GODeezer;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.deezer.sdk.model.Track;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalWebServer;

import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.media;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.runStartedServices;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.waitUntil;
import static com.allevan.android.goevent.modules.base.audio.AudioTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFullFragmentTest {

    /**
     * Gives each test a fresh folder, used as the local server's file root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File root;
    private LocalWebServer server;
    /**
     * The app-wide audio manager, which the screen and these assertions share; its status and
     * current track are what most checks read.
     */
    private GOAudioManager manager;
    private GOTextManager texts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = temp.newFolder();
        server = new LocalWebServer(root);
        server.start();
        GOUserSession.clear();
        manager = GOAudioManager.from(app);
        texts = GOTextManager.from(app);
        // The signed-in user's profile, as the sign-in flow fetches it; its email is what the
        // sign-in test later finds saved in the Deezer preferences.
        write(root, "api.deezer.com/user/me/index.json", "{\"id\": \"7\", \"type\": \"user\", \"status\": 0, \"firstname\": \"Ada\", \"email\": \"ada@mail.example\"}");
    }

    @After
    public void tearDown() {
        // Stops and frees the shared player so a track started here does not keep playing into the
        // next test.
        manager.release(null);
        server.stop();
        GOUserSession.clear();
    }

    /** A Deezer track of the API; its 30-second preview is playable. */
    private static String deezerTrack(int id, String title) {
        media("https://cdn.example/" + id + ".mp3", 30000);
        return "{\"id\": " + id + ", \"type\": \"track\", \"title\": \"" + title + "\", \"link\": \"https://www.deezer.com/track/" + id + "\","
                + " \"preview\": \"https://cdn.example/" + id + ".mp3\", \"stream\": \"false\", \"duration\": 200,"
                + " \"artist\": {\"id\": 27, \"name\": \"Nova Drift\", \"type\": \"artist\"}, \"album\": {\"id\": 302, \"title\": \"Night\", \"type\": \"album\"}}";
    }

    /**
     * Builds the activity for the intent and takes it through its create, start and resume steps
     * in one call.
     */
    private static ActivityController<GOBlurModalOneFragmentActivity> open(Intent intent) {
        return Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class, intent).setup();
    }

    /**
     * Fragment arguments carry the audio type and source URL; the full player fragment is set as
     * the modal's content.
     */
    private static Intent intent(AudioType type, String url) {
        Bundle args = new Bundle();
        args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", type);
        args.putString("com.allevan.android.goevent.args.AUDIO_URL", url);
        return FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, args);
    }

    @Test
    public void playsADeezerMixSharesItAndAddsItToTheFavourites() throws Exception {
        // The mix's metadata and its track list; both are fetched under the radio id 113 taken
        // from the link below.
        write(root, "api.deezer.com/radio/113/index.json", "{\"id\": 113, \"title\": \"Electro\", \"type\": \"radio\"}");
        write(root, "api.deezer.com/radio/113/tracks", "{\"data\": [" + deezerTrack(11, "Lights") + ", " + deezerTrack(12, "Tides") + "]}");
        // The link recognizer turns a genre mix URL into the intent that opens this player, as a
        // Deezer link tapped elsewhere would.
        Intent intent = GOLinkRecognizer.getIntentHolder(app, GOLinkRecognizer.LinkType.DEEZER, "https://www.deezer.com/mixes/genre/113", "Mix").intent;
        GOBlurModalOneFragmentActivity activity = open(intent).get();
        AudioPlayerButton button = activity.findViewById(R.id.audioplayer_current_track_zone_player_button);
        // The status is 2 as soon as setup returns, before the first preview is ready; the test
        // then waits for it to turn 1.
        assertEquals(2, manager.getPlayerStatus());

        waitUntil(() -> manager.getPlayerStatus() == 1);
        assertEquals("Lights", ((TextView) activity.findViewById(R.id.audioplayer_current_track_zone_title)).getText().toString());
        // The current track carries the album id 302 from the track JSON, not only its title.
        assertEquals(302, manager.getCurrentTrack().getAlbumId());
        // The same button toggles playback, so one click moves the status from 1 to 0.
        button.performClick();
        waitUntil(() -> manager.getPlayerStatus() == 0);

        activity.findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing).performClick();
        // Sharing starts another activity, flagged to be shown as a modal over this one.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getBooleanExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", false));

        // Adding the mix asks for the library permission first.
        Button favourite = activity.findViewById(R.id.audioplayer_current_track_zone_action_bar_add_favorite);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(texts.getString(502331), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The favourite request was posted to the user's radios with the mix's id 113.
        assertTrue(server.posted("api.deezer.com/user/me/radios").contains("\"id\":113"));
    }

    /** Opens the full player of intent, whose list's two tracks are first and second. */
    private void assertPlaysList(Intent intent, String first, String second) throws Exception {
        ActivityController<GOBlurModalOneFragmentActivity> controller = open(intent);
        // The list is loaded by a service the screen starts; Robolectric only records started
        // services, so the test waits for one and then runs it.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        ListView list = controller.get().findViewById(android.R.id.list);
        // Each source in the next test is written with exactly two playable tracks, so the adapter
        // must hold both.
        assertEquals(2, list.getAdapter().getCount());
        waitUntil(() -> manager.getPlayerStatus() == 1);
        assertEquals(first, manager.getCurrentTrack().getTrackName());
        // Tapping row 1, the second row, switches the current track at once; no wait is needed
        // before the check.
        list.performItemClick(null, 1, 1);
        assertEquals(second, manager.getCurrentTrack().getTrackName());
        // Tearing the screen down lets the next call open a fresh one against the same shared
        // manager.
        controller.pause().stop().destroy();
    }

    @Test
    public void fillsTheListFromEachServiceAndPlaysTheTappedRow() throws Exception {
        write(root, "api.deezer.com/playlist/1234/tracks", "{\"data\": [" + deezerTrack(1, "One") + ", " + deezerTrack(2, "Two") + "]}");
        // The "playlist" feature's Deezer playlist.
        assertPlaysList(FeatureHelper.getIntentForFeature(app, "playlist"), "One", "Two");
        // Deezer tracks handed over (the recommender's), without full streams: their previews play.
        ArrayList<Track> tracks = new ArrayList<>();
        for (String track : new String[]{deezerTrack(13, "Thirteen"), deezerTrack(14, "Fourteen")}) {
            JSONObject json = new JSONObject(track);
            json.remove("stream");
            tracks.add(new Track(json));
        }
        // The URL here is a plain marker; the tracks themselves travel as a parcelable list in the
        // fragment arguments.
        Intent recommended = intent(AudioType.AudioTypeDeezerPlaylist, "deezerTracks");
        recommended.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).putParcelableArrayList("com.allevan.android.goevent.args.DEEZER_TRACKS", tracks);
        assertPlaysList(recommended, "Thirteen", "Fourteen");
        // The duration comes from the preview media (30000 ms), not from the 200 in the track
        // JSON.
        assertEquals(30000, manager.getCurrentTrack().getTrackDurationAsLong());
        // An album is fetched as its index JSON, whose embedded tracks.data becomes the list.
        write(root, "api.deezer.com/album/555/index.json", "{\"id\": 555, \"title\": \"Night\", \"available\": true, \"tracks\": {\"data\": ["
                + deezerTrack(3, "Three") + ", " + deezerTrack(4, "Four") + "]}}");
        assertPlaysList(intent(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/album/555"), "Three", "Four");
        write(root, "api.deezer.com/artist/27/top", "{\"data\": [" + deezerTrack(5, "Five") + ", " + deezerTrack(6, "Six") + "]}");
        // An artist link plays the artist's top tracks, fetched from artist/27/top.
        assertPlaysList(intent(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/artist/27"), "Five", "Six");

        media("https://api.soundcloud.example/tracks/8/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID", 60000);
        media("https://api.soundcloud.example/tracks/9/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID", 60000);
        // Of the three SoundCloud entries, the middle one is marked not streamable and has no
        // stream URL; the list keeps only the other two, Drift and Glow.
        write(root, "api.soundcloud.com/users/nova-drift/tracks", "[{\"id\": 8, \"title\": \"Drift\", \"duration\": 60000, \"stream_url\": \"https://api.soundcloud.example/tracks/8/stream\", \"user\": {\"username\": \"Nova Drift\"}},"
                + " {\"id\": 7, \"title\": \"Private\", \"streamable\": false},"
                + " {\"id\": 9, \"title\": \"Glow\", \"duration\": 60000, \"stream_url\": \"https://api.soundcloud.example/tracks/9/stream\", \"user\": {\"username\": \"Nova Drift\"}}]");
        assertPlaysList(intent(AudioType.AudioTypeSoundcloud, "https://soundcloud.com/nova-drift"), "Drift", "Glow");

        // The Spotify token has expired: it is refreshed first.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getSpotifyAccessToken(), "old")
                .putLong(GOUtils.getSpotifyTokenExpiration(), 1).putString(GOUtils.getSpotifyRefreshToken(), "refresh").commit();
        write(root, GOWebServiceUtils.SPOTIFY_TOKEN_REFRESH.substring("https://".length()), "{\"access_token\": \"new\", \"expires_in\": 3600}");
        media("https://p.scdn.example/a", 30000);
        media("https://p.scdn.example/b", 30000);
        write(root, "api.spotify.com/v1/users/festival/playlists/4aW1/tracks", "{\"items\": ["
                + "{\"track\": {\"name\": \"Alpha\", \"preview_url\": \"https://p.scdn.example/a\", \"external_urls\": {}, \"artists\": [{\"name\": \"Lanterns\"}]}},"
                + "{\"track\": {\"name\": \"Beta\", \"preview_url\": \"https://p.scdn.example/b\", \"external_urls\": {}, \"artists\": [{\"name\": \"Lanterns\"}]}}]}");
        assertPlaysList(intent(AudioType.AudioTypeSpotify, "https://open.spotify.com/user/festival/playlist/4aW1"), "Alpha", "Beta");
        // The refresh call posted the stored refresh token.
        assertTrue(server.posted(GOWebServiceUtils.SPOTIFY_TOKEN_REFRESH.substring("https://".length())).contains("refresh_token=refresh"));

        media("https://podcasts.example/e1.mp3", 600000);
        media("https://podcasts.example/e2.mp3", 600000);
        // Each episode's enclosure is its track URL; the duration 10:00 is 10 × 60 s = 600000 ms,
        // matching the media registered above.
        write(root, "podcasts.example/festival.xml", "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Festival talks</title>"
                + "<itunes:author>Festival</itunes:author>"
                + "<item><title>Episode 1</title><enclosure url=\"https://podcasts.example/e1.mp3\" type=\"audio/mpeg\"/><itunes:duration>10:00</itunes:duration></item>"
                + "<item><title>Episode 2</title><enclosure url=\"https://podcasts.example/e2.mp3\" type=\"audio/mpeg\"/><itunes:duration>10:00</itunes:duration></item>"
                + "</channel></rss>");
        assertPlaysList(intent(AudioType.AudioTypePlaylist, "https://podcasts.example/festival.xml"), "Episode 1", "Episode 2");

        // An album Deezer cannot play shows the error view.
        write(root, "api.deezer.com/album/556/index.json", "{\"id\": 556, \"title\": \"Gone\", \"available\": false, \"tracks\": {\"data\": []}}");
        GOBlurModalOneFragmentActivity activity = open(intent(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/album/556")).get();
        runStartedServices();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioplayer_error).getVisibility());
        assertEquals(texts.getString(101108), ((TextView) activity.findViewById(R.id.audioplayer_error_subtitle)).getText().toString());
    }

    @Test
    public void signsInToDeezerFromTheStreamingServiceButton() throws Exception {
        // Collects, in order, the connect flag of each Deezer status broadcast, so the test can
        // check that signing in and out each sent one.
        final List<Boolean> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(GODeezer.ACTION_DEEZER_CHANGE_STATUS);
        filter.addCategory(GODeezer.CATEGORY_DEEZER_STATUS);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra(GODeezer.DEEZER_EXTRA_CONNECT_STATUS, false));
            }
        }, filter);
        write(root, "api.deezer.com/playlist/1234/tracks", "{\"data\": [" + deezerTrack(1, "One") + "]}");
        // Opened from a single-track playlist, so the sign-in flow has a list to reload
        // afterwards.
        GOBlurModalOneFragmentActivity activity = open(intent(AudioType.AudioTypeDeezerPlaylist, "https://www.deezer.com/playlist/1234")).get();
        runStartedServices();
        Button service = activity.findViewById(R.id.audioplayer_streaming_service_button);
        // While signed out, the streaming service button shows the sign-in text.
        assertEquals(texts.getString(502307), service.getText().toString());

        service.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // One status broadcast, with connected set to true, was sent by the time the dialog
        // appeared.
        assertEquals(List.of(true), statuses);
        // The email from the user profile response is stored in the Deezer preferences.
        assertEquals("ada@mail.example", app.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE).getString("email", null));
        // Not premium and no Deezer app: the install dialog leads to the store.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(texts.getString(502309), shadowOf(install).getTitle().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store intent is started from a task posted to the main looper, so the looper is
        // idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // Signed in, the list is loaded again and the button opens the playlist in Deezer.
        runStartedServices();
        assertEquals(texts.getString(502328), service.getText().toString());
        service.performClick();
        // Once signed in, the button starts a view intent rather than the sign-in flow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        GOUserSession.from(app).getGCDeezer().disconnectFromDeezer(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnecting sends a second broadcast with false and empties the stored email.
        assertEquals(List.of(true, false), statuses);
        assertEquals("", app.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE).getString("email", null));
    }
}
