package com.allevan.android.goevent.goframework.ota;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The design images: data-v<version>.zip holds image files, unpacked into the files folder
 * "images", which is read before the bundled assets' "images".
 */
class GOImagesUpdaterTask extends GOAbstractUpdaterTask {

    private final String zipUrlFormat;

    GOImagesUpdaterTask(Context context, String versionUrl, String zipUrlFormat, String prefsVersionKey) {
        super(context, versionUrl, prefsVersionKey);
        this.zipUrlFormat = zipUrlFormat;
    }

    @Override
    public int getOTAType() {
        return 1;
    }

    @Override
    protected int getLocalVersion() {
        // Until a package is installed, the images are those of the bundle.
        if (super.getLocalVersion() == GOUpdateService.SCHEDULE_VERSION_NOT_SET) {
            GOUpdateService.initialiseImagesVersionToBundleVersion(context);
        }
        return super.getLocalVersion();
    }

    @Override
    protected String getPackageUrl(int version) {
        return String.format(Locale.US, zipUrlFormat, version);
    }

    /**
     * Unpacks into a new folder, then puts it in the place of the previous images.
     */
    @Override
    protected void install(File zip, int version) throws IOException {
        final File images = new File(context.getFilesDir(), "images");
        final File unpacked = new File(context.getFilesDir(), "images.tmp");
        delete(unpacked);
        unpacked.mkdirs();
        final ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            final byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                final OutputStream out = new FileOutputStream(new File(unpacked, new File(entry.getName()).getName()));
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
        delete(images);
        if (!unpacked.renameTo(images)) {
            throw new IOException("Cannot rename " + unpacked + " to " + images);
        }
    }

    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
