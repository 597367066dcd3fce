/*
 * Checks that a design image is looked up first in the images folder of the files directory and
 * otherwise among the images shipped with the app, and that an unknown name gives null.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
// The start's native graphics, under which an updated image is decoded from its file.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GOImageManagerTest {

    @Test
    public void designImagesComeFromTheUpdatePackageFirstThenTheBundle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GOImageManager images = GOImageManager.from(app);
        // The bundled image is 96 pixels wide; nothing has been written under files/images yet.
        assertEquals(96, images.getDesignBitmap("design_general_empty").getWidth());
        assertNull(images.getDesignDrawable("no_such_image"));

        // Same name as the bundled image, with a .png extension, placed under filesDir/images.
        File updated = new File(app.getFilesDir(), "images/design_general_empty.png");
        updated.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(updated)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same manager instance now returns the 10-pixel file, so the files directory is
        // consulted on this later call.
        assertEquals(10, images.getDesignBitmap("design_general_empty").getWidth());
    }
}
