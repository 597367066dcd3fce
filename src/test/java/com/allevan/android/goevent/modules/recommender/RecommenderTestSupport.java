package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport.LocalServer;
import com.allevan.android.goevent.root.GoeventApplication;
import com.deezer.sdk.network.connect.event.DialogListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import localserver.LocalWebServer;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/** What the recommender tests share: fresh managers and session, the local server, background work run at once, the stand-ins' data and sign-ins, the screens' modal host. */
public abstract class RecommenderTestSupport {

    /** The Deezer user the stand-in signs in: api.deezer.com/user/me. */
    static final String DEEZER_ME = "{\"id\":5,\"name\":\"ann\",\"status\":1,\"type\":\"user\"}";

    @Rule
    public LocalServer local = new LocalServer();

    protected Application app;
    protected LocalWebServer server;

    @Before
    public void setUpRecommender() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // With the managers flushed and the session cleared, values cached by an earlier test are
        // reloaded from this test's data.
        GOUserSession.clear();
        server = local.server;
        // AsyncTasks run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only services started by this test stay visible to it.
        shadowOf(app).clearStartedServices();
        // io() work runs at once on the subscribing thread. The hook is reset after each test so
        // other classes get the real scheduler.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
    }

    @After
    public void tearDownRecommender() {
        RxJavaHooks.reset();
    }

    void write(String path, String text) throws IOException {
        local.write(path, text);
    }

    /** A Deezer artist found by searching its name, with its top tracks (ids, e.g. 101, 102, 103). */
    void deezerArtist(String name, long id, long... trackIds) throws IOException {
        // The search path keeps only letters, digits, '.', '_' and '-'. For example, "The Lake
        // Band" is served under search/artist/The_Lake_Band/.
        write("api.deezer.com/search/artist/" + name.replaceAll("[^A-Za-z0-9._-]", "_") + "/index.json",
                "{\"data\":[{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":\"artist\"}]}");
        StringBuilder top = new StringBuilder();
        for (long trackId : trackIds) {
            String track = "{\"id\":" + trackId + ",\"title\":\"Song " + trackId + "\",\"type\":\"track\",\"artist\":{\"id\":" + id
                    + ",\"name\":\"" + name + "\",\"type\":\"artist\"}}";
            write("api.deezer.com/track/" + trackId + "/index.json", track);
            // A comma goes only between tracks: ids 101 and 102 give "{…101…},{…102…}".
            top.append(top.length() == 0 ? "" : ",").append(track);
        }
        write("api.deezer.com/artist/" + id + "/top/index.json", "{\"data\":[" + top + "]}");
    }

    /** Signs the Deezer user (user/me) in through the app's Deezer session, with the extra permissions. */
    void signInDeezer(String... permissions) throws IOException {
        write("api.deezer.com/user/me/index.json", DEEZER_ME);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener ignores the outcome; callers check the session instead.
        GOUserSession.from(activity).getGCDeezer().connectToDeezerWithAdditionnalPermissions(activity, new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onException(Exception e) {
            }
        }, permissions);
        // Runs the queued sign-in steps on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the modal activity of intent (the playlist processor) until it finishes. */
    static Activity runModal(Intent intent) {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        Activity activity = Robolectric.buildActivity(GCOneFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shows the screen fragmentClass with args in the modal host, as FeatureHelper opens it. */
    static Activity host(Class<?> fragmentClass, Bundle args) {
        return runModal(FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), fragmentClass, args));
    }

    static Fragment current(Activity host) {
        return host.getFragmentManager().findFragmentById(R.id.one_fragment_container);
    }

    /** The Facebook user as GOFacebook keeps it after signing in. */
    static void signInFacebook(Context context, String id, String bands) {
        // Only the preferences are written; no SDK login takes place.
        context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("name", "Ann Example").putString("bands", bands).commit();
    }
}
