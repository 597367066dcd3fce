package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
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
import com.deezer.sdk.network.connect.event.DialogListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** What the recommender tests share: the stand-ins' data and sign-ins, the screens' modal host. */
final class RecommenderTestSupport {

    private RecommenderTestSupport() {
    }

    static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A Deezer artist found by searching its name, with its top tracks (ids, e.g. 101, 102, 103). */
    static void deezerArtist(File root, String name, long id, long... trackIds) throws IOException {
        write(root, "api.deezer.com/search/artist/" + name.replaceAll("[^A-Za-z0-9._-]", "_") + "/index.json",
                "{\"data\":[{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":\"artist\"}]}");
        StringBuilder top = new StringBuilder();
        for (long trackId : trackIds) {
            String track = "{\"id\":" + trackId + ",\"title\":\"Song " + trackId + "\",\"type\":\"track\",\"artist\":{\"id\":" + id
                    + ",\"name\":\"" + name + "\",\"type\":\"artist\"}}";
            write(root, "api.deezer.com/track/" + trackId + "/index.json", track);
            top.append(top.length() == 0 ? "" : ",").append(track);
        }
        write(root, "api.deezer.com/artist/" + id + "/top/index.json", "{\"data\":[" + top + "]}");
    }

    /** Signs the Deezer user (user/me) in through the app's Deezer session, with the extra permissions. */
    static void signInDeezer(File root, Activity activity, String... permissions) throws IOException {
        write(root, "api.deezer.com/user/me/index.json", "{\"id\":5,\"name\":\"ann\",\"status\":1,\"type\":\"user\"}");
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the modal activity of intent (the playlist processor) until it finishes. */
    static Activity runModal(Intent intent) {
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
        context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("name", "Ann Example").putString("bands", bands).commit();
    }
}
