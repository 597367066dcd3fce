package com.allevan.android.goevent;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import localserver.LocalWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): launches the main screen as the launcher would, on the sample answers of the app's web
 * services in stubs/server, prints the texts on screen and writes the window's picture to target/start.png. Not part
 * of the test suite: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A device holds the battery state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Answers requests from the files under stubs/server; the path is relative to the working
        // directory, the module root under mvn.
        LocalWebServer server = new LocalWebServer(new File("stubs/server"));
        server.start();
        // The server is stopped even if the launch or the drawing fails.
        try {
            // The launcher's intent, so code that checks how it was started takes the launch path.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, GOMainMobileActivity.class.getName());
            // setup() drives the activity through create, start and resume until it is visible.
            GOMainMobileActivity activity = Robolectric.buildActivity(GOMainMobileActivity.class, launch).setup().get();
            // Ten steps of 300 ms give the main looper 3 s of clock time.
            for (int i = 0; i < 10; i++) {
                // Work started on other threads (photos) comes back to the main looper.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            View window = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(window, texts);
            System.out.println("Texts on screen:\n" + texts);

            // Under w360dp-h640dp-xhdpi, two pixels per dp, this is a 720 × 1280 picture.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels need the NATIVE graphics mode set on the class.
            window.draw(new Canvas(picture));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless; the quality 100 is ignored.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not shown, itself or through a hidden parent, is skipped with its
        // children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
