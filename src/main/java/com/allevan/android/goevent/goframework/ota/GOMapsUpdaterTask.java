package com.allevan.android.goevent.goframework.ota;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The maps package (MAP_HOST): maps-v<version>.zip holds maps.sqlite (the Maps and MapVenues tables
 * of the event database) and the overlay images map_<map id>.png, unpacked into the files folder
 * "maps". GOMapManager runs it; its version is kept under GOUtils.getMapLocalKey().
 */
public class GOMapsUpdaterTask extends GOAbstractUpdaterTask {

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
        return String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, version);
    }

    /**
     * Unpacks into a new folder, then puts it in the place of the previous maps.
     */
    @Override
    protected void install(File zip, int version) throws IOException {
        final File maps = new File(context.getFilesDir(), FOLDER);
        final File unpacked = new File(context.getFilesDir(), FOLDER + ".tmp");
        delete(unpacked);
        unpacked.mkdirs();
        final ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    copy(new NonClosingStream(in), new File(unpacked, new File(entry.getName()).getName()));
                }
            }
        } finally {
            in.close();
        }
        delete(maps);
        if (!unpacked.renameTo(maps)) {
            throw new IOException("Cannot rename " + unpacked + " to " + maps);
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

    /**
     * One zip entry: copy() closes what it reads, which must not close the zip.
     */
    private static class NonClosingStream extends java.io.FilterInputStream {
        NonClosingStream(ZipInputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
