package com.allevan.android.goevent.modules.base.audio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalWebServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the audio (and other) tests share: the local server and its files, the media the player can open, the services' runs. */
public final class AudioTestSupport {

    /** The Facebook user the stand-in signs in: graph.facebook.com/me. */
    public static final String FACEBOOK_ME = "{\"id\":\"1001\",\"name\":\"Ann Example\",\"email\":\"ann@example.com\",\"gender\":\"female\","
            + "\"locale\":\"en_GB\",\"timezone\":2,\"age_range\":{\"min\":21}}";

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private AudioTestSupport() {
    }

    /** A rule: the local server, serving the folder root of this temporary folder. */
    public static class LocalServer extends TemporaryFolder {
        public File root;
        public LocalWebServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            root = newFolder("root");
            server = new LocalWebServer(root);
            server.start();
        }

        @Override
        protected void after() {
            // The server is stopped before super.after deletes the files it serves.
            server.stop();
            super.after();
        }

        /** Writes root/path (e.g. "api.deezer.com/user/me/index.json"). */
        public void write(String path, String text) throws IOException {
            AudioTestSupport.write(root, path, text);
        }
    }

    /** Writes root/path (e.g. "api.deezer.com/user/me/index.json"). */
    public static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates the parent folders of nested paths such as host/path/index.json.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes url playable, durationMs long, ready 100 ms after it is asked for. */
    public static void media(String url, int durationMs) {
        // The 100 is the prepare delay in ms. The shadow player only opens data sources registered
        // this way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    /** Runs the services started so far, as the system would, then what they posted to the main thread. */
    public static void runStartedServices() throws Exception {
        // onHandleIntent is protected and is reached by reflection. Calling it directly runs each
        // service's work on the test thread instead of a worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Intent intent;
        // Keeps taking services until none are left, so services started by other services also
        // run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // asSubclass throws if the started component is not an IntentService.
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildService(service, intent).create().get(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run (its clock going on 50 ms a turn) until condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of real time, while the looper's clock moves 50 ms a turn, so a 100
        // ms prepare needs about two turns.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep lets other threads move on between turns.
            Thread.sleep(5);
        }
    }
}
