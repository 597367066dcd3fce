package com.allevan.android.goevent.goframework.ota;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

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
            // Records the bundled images' version, so the first run compares the published version
            // with the bundle's and does not download images the app already ships.
            GOUpdateService.initialiseImagesVersionToBundleVersion(context);
        }
        return super.getLocalVersion();
    }

    @Override
    protected String getPackageUrl(int version) {
        // The format takes the version as its only argument: a format ending in data-v%d.zip and
        // version 7 give data-v7.zip; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, zipUrlFormat, version);
    }

    @Override
    protected void install(File zip, int version) throws IOException {
        unpack(zip, "images");
    }
}
