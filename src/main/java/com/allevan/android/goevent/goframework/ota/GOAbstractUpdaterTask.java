package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One kind of OTA content: reads the published version (a number in the version file), and when
 * it is newer than the one recorded under the task's preference key, downloads and installs that
 * version's package, then records it.
 */
abstract class GOAbstractUpdaterTask {

    protected final Context context;
    private final String versionUrl;
    private final String prefsVersionKey;

    GOAbstractUpdaterTask(Context context, String versionUrl, String prefsVersionKey) {
        this.context = context;
        this.versionUrl = versionUrl;
        this.prefsVersionKey = prefsVersionKey;
    }

    /**
     * @return 1 when new content was installed, 0 when there is none, -2 on failure.
     */
    public int run() {
        try {
            // The version file must hold one integer; trim() drops a trailing newline, and any
            // other text throws NumberFormatException, so the run returns -2.
            final int version = Integer.parseInt(GOWebServiceUtils.request(GOWebServiceUtils.openConnection(versionUrl), null, null).trim());
            // An equal or lower published version installs nothing, so lowering the number on the
            // server never rolls a device back.
            if (version <= getLocalVersion()) {
                return 0;
            }
            // The package goes to a cache temp file that the finally below deletes whether the
            // install succeeds or fails.
            final File zip = File.createTempFile("ota", ".zip", context.getCacheDir());
            try {
                download(getPackageUrl(version), zip);
                install(zip, version);
            } finally {
                zip.delete();
            }
            // The version is recorded only after install() returned, so a failed download or
            // install is tried again on the next run; commit() writes it before 1 is returned.
            context.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putInt(prefsVersionKey, version).commit();
            return 1;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Update failed", e);
            return -2;
        }
    }

    /**
     * The type sent with the OTA broadcast: 0 schedule, 1 images.
     */
    public abstract int getOTAType();

    /**
     * The version installed on the device.
     */
    protected int getLocalVersion() {
        // Without a recorded version this is SCHEDULE_VERSION_NOT_SET; subclasses override it to
        // record the bundled version first.
        return context.getSharedPreferences("goevent", Context.MODE_PRIVATE).getInt(prefsVersionKey, GOUpdateService.SCHEDULE_VERSION_NOT_SET);
    }

    protected abstract String getPackageUrl(int version);

    /**
     * Installs the downloaded package of the given version.
     */
    protected abstract void install(File zip, int version) throws IOException;

    /**
     * Unpacks the zip's files into a new folder, then puts it in the place of the files folder
     * of that name.
     */
    protected void unpack(File zip, String folder) throws IOException {
        final File target = new File(context.getFilesDir(), folder);
        final File unpacked = new File(context.getFilesDir(), folder + ".tmp");
        // Leftovers of an earlier interrupted unpack are cleared so the new folder holds only this
        // package's files.
        delete(unpacked);
        unpacked.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Only the last part of the entry name is kept, so folders in the zip are
                    // flattened and two entries with the same file name overwrite each other.
                    Files.copy(in, new File(unpacked, new File(entry.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The current folder is removed only after the whole zip unpacked, so a failing or corrupt
        // package leaves it untouched.
        delete(target);
        if (!unpacked.renameTo(target)) {
            throw new IOException("Cannot rename " + unpacked + " to " + target);
        }
    }

    /**
     * Removes a folder tree depth first; listFiles() is null for a plain or missing file, and
     * failed deletes are ignored.
     */
    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void download(String url, File file) throws IOException {
        final HttpURLConnection connection = GOWebServiceUtils.openConnection(url);
        try {
            // Any status other than 200, a redirect included, fails the update rather than saving
            // an error page as the package.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }
}
