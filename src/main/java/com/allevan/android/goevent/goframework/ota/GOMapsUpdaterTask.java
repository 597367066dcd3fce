package com.allevan.android.goevent.goframework.ota;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The maps package (MAP_HOST): maps-v<version>.zip holds maps.sqlite (the Maps and MapVenues tables
 * of the event database) and the overlay images map_<map id>.png, unpacked into the files folder
 * "maps". GOMapManager runs it; its version is kept under GOUtils.getMapLocalKey().
 */
public class GOMapsUpdaterTask extends GOAbstractUpdaterTask {

    /**
     * Public so the code reading maps.sqlite and the map_<map id>.png overlays finds the same
     * folder under getFilesDir().
     */
    public static final String FOLDER = "maps";

    public GOMapsUpdaterTask(Context context) {
        super(context, GOWebServiceUtils.MAP_PATH_FILE_VERSION, GOUtils.getMapLocalKey());
    }

    /**
     * 2, maps: not a type of the OTA broadcast, since GOMapManager tells its own listeners.
     */
    @Override
    public int getOTAType() {
        return 2;
    }

    @Override
    protected String getPackageUrl(int version) {
        // Locale.US keeps the version in ASCII digits whatever the device locale, so the URL
        // matches the published file name.
        return String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, version);
    }

    @Override
    protected void install(File zip, int version) throws IOException {
        unpack(zip, FOLDER);
    }
}
