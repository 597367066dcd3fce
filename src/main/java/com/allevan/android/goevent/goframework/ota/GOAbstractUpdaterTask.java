package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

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
            final int version = Integer.parseInt(read(versionUrl).trim());
            if (version <= getLocalVersion()) {
                return 0;
            }
            final File zip = File.createTempFile("ota", ".zip", context.getCacheDir());
            try {
                download(getPackageUrl(version), zip);
                install(zip, version);
            } finally {
                zip.delete();
            }
            context.getSharedPreferences("goevent", 0).edit().putInt(prefsVersionKey, version).commit();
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
        return context.getSharedPreferences("goevent", 0).getInt(prefsVersionKey, GOUpdateService.SCHEDULE_VERSION_NOT_SET);
    }

    protected abstract String getPackageUrl(int version);

    /**
     * Installs the downloaded package of the given version.
     */
    protected abstract void install(File zip, int version) throws IOException;

    /**
     * Copies the stream to the file and closes the stream.
     */
    protected static void copy(InputStream in, File file) throws IOException {
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static HttpURLConnection get(String url) throws IOException {
        final HttpURLConnection connection = GOWebServiceUtils.openConnection(url);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    private static String read(String url) throws IOException {
        final HttpURLConnection connection = get(url);
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            final StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static void download(String url, File file) throws IOException {
        final HttpURLConnection connection = get(url);
        try {
            copy(connection.getInputStream(), file);
        } finally {
            connection.disconnect();
        }
    }
}
