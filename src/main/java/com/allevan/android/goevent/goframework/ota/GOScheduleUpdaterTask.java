/*
 * Keeps the event database current. The base class run() compares the published version with the
 * recorded one and downloads the package. This class pulls the database entry out of the zip and
 * hands it to GOSQLiteProvider, which switches to it, and the base class then records the version.
 */
package com.allevan.android.goevent.goframework.ota;

import android.content.Context;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The schedule: schedule.zip holds the event database schedule_N.sqlite, installed as the new
 * database.
 */
class GOScheduleUpdaterTask extends GOAbstractUpdaterTask {

    /**
     * One URL serves every version, so getPackageUrl ignores its argument.
     */
    private final String zipUrl;

    GOScheduleUpdaterTask(Context context, String versionUrl, String zipUrl, String prefsVersionKey) {
        super(context, versionUrl, prefsVersionKey);
        this.zipUrl = zipUrl;
    }

    @Override
    public int getOTAType() {
        return 0;
    }

    @Override
    protected int getLocalVersion() {
        // Opening the database records the bundled version when none is recorded yet.
        GOSQLiteProvider.getInstance(context);
        return super.getLocalVersion();
    }

    @Override
    protected String getPackageUrl(int version) {
        return zipUrl;
    }

    @Override
    protected void install(File zip, int version) throws IOException {
        final ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the entry's base name is tested, as a full regular-expression match, so a
                // database inside a folder of the zip is still found. The first match wins and
                // later entries are never read.
                if (new File(entry.getName()).getName().matches(GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLITE)) {
                    final File database = File.createTempFile("schedule", ".sqlite", context.getCacheDir());
                    try {
                        // Files.copy reads the zip stream only to the end of the current entry;
                        // installDatabase takes a File, hence the temporary copy.
                        Files.copy(in, database.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        GOSQLiteProvider.getInstance(context).installDatabase(database, version);
                    } finally {
                        // Deleted whether or not the install succeeded.
                        database.delete();
                    }
                    return;
                }
            }
        } finally {
            in.close();
        }
        // Reached only when no entry matched. run() catches this and returns -2 without recording
        // the version, so the next run downloads again.
        throw new IOException("No schedule database in " + zipUrl);
    }
}
