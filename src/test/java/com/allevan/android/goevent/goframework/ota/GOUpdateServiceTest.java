/*
 * Publishes schedule packages on a local web server and runs GOUpdateService by hand to check a
 * first install, a repeat run and a failed run. publish writes a schedule zip holding a copy of
 * the bundled database with another radio URL, an images zip and a version file. update builds the
 * service, runs one onHandleIntent on the test thread, then idles the main looper so queued local
 * broadcasts reach the receiver. Each broadcast's OTA type goes into otaTypes, and each run's
 * outcome is read from the last log entry tagged GOUpdateManager.
 */
package com.allevan.android.goevent.goframework.ota;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOUpdateServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private LocalWebServer server;
    private File latest;
    private final List<Integer> otaTypes = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each OTA broadcast adds its type extra; -1 marks one without it.
            otaTypes.add(intent.getIntExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", -1));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
        // The folder the packages and version file are published in; the server serves its
        // ancestor, root.
        latest = temp.newFolder("root", "files.example", "sampleevent", "2016", "latest");
        // Serves the whole root tree, so latest is reachable under the path made of its folder
        // names.
        server = new LocalWebServer(new File(temp.getRoot(), "root"));
        server.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.allevan.android.goevent.gcframework.action.OTA"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Back to the bundled database for the next tests.
        GOUpdateService.resetCurrentDatabaseVersion(app);
        ((GoeventApplication) app).flushManagers();
    }

    @Test
    public void installsNewerContentOnceAndReportsFailures() throws IOException {
        publish(54, "https://radio.example/new.mp3");
        update();
        // One run raises both the database and the images version to 54.
        assertEquals(54, GOUpdateService.getCurrentDatabaseVersion(app));
        assertEquals(54, GOUpdateService.getCurrentImagesVersion(app));
        // The config manager now reads the radio URL changed in the published copy, so the new
        // database is in use.
        assertEquals("https://radio.example/new.mp3", GOConfigManager.from(app).getString("radio_url"));
        // The images zip was extracted into files/images.
        assertTrue(new File(app.getFilesDir(), "images/menu_icon.png").isFile());
        // Two broadcasts were sent, with types 0 then 1.
        assertEquals(List.of(0, 1), otaTypes);
        assertEquals(Log.INFO, lastUpdateLog().type);

        // Same version: nothing to do.
        otaTypes.clear();
        update();
        // Version 54 is already installed, so the run sends no broadcast.
        assertTrue(otaTypes.isEmpty());

        // A newer version whose package is missing fails the run.
        Files.write(new File(latest, "version").toPath(), "55".getBytes());
        // The version file now says 55, but schedule.zip is gone; data-v54.zip is still there.
        new File(latest, "schedule.zip").delete();
        update();
        assertEquals(Log.ERROR, lastUpdateLog().type);
        // The failed run leaves version 54 and the old config in place.
        assertEquals(54, GOUpdateService.getCurrentDatabaseVersion(app));
        assertEquals("https://radio.example/new.mp3", GOConfigManager.from(app).getString("radio_url"));
    }

    private void update() {
        GOUpdateService service = Robolectric.buildService(GOUpdateService.class).create().get();
        // Calling onHandleIntent directly runs the whole update on the test thread, finishing
        // before the idle below.
        service.onHandleIntent(new Intent(app, GOUpdateService.class));
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only during
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowLog.LogItem lastUpdateLog() {
        // The last entry belongs to the latest run; this throws if nothing was logged under the
        // tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GOUpdateManager");
        return logs.get(logs.size() - 1);
    }

    /**
     * Publishes version N: the bundled database with another radio URL, and an images package.
     */
    private void publish(int version, String radioUrl) throws IOException {
        // A fresh temporary file each call, so a second publish never reuses an earlier copy.
        File database = temp.newFile();
        try (InputStream in = app.getAssets().open("schedule_53.sqlite")) {
            // REPLACE_EXISTING is needed because newFile has already created the empty file.
            Files.copy(in, database.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = 'radio_url'", new Object[]{radioUrl});
        db.close();

        // For version 54, schedule.zip holds schedule_54.sqlite and data-v54.zip holds a 3-byte
        // menu_icon.png.
        zip(new File(latest, "schedule.zip"), "schedule_" + version + ".sqlite", Files.readAllBytes(database.toPath()));
        zip(new File(latest, "data-v" + version + ".zip"), "menu_icon.png", new byte[]{1, 2, 3});
        // The version file is written last, once both packages are in place.
        Files.write(new File(latest, "version").toPath(), String.valueOf(version).getBytes());
    }

    private static void zip(File zip, String entry, byte[] content) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each zip gets a single entry with the given name and bytes.
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
            out.closeEntry();
        }
    }
}
