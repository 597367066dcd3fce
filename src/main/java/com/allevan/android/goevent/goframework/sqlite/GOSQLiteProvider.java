package com.allevan.android.goevent.goframework.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.goframework.util.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * The event database of the content language and the current data version
 * (Build.getDatabaseName). On first use it is a copy of the bundled database; an OTA update
 * installs a newer one.
 */
public class GOSQLiteProvider implements GOManager {

    /**
     * Data version of the database bundled in the assets.
     */
    private static final int BUNDLE_DATABASE_VERSION = 53;

    /**
     * Created and read only under the class lock in getInstance.
     */
    private static GOSQLiteProvider instance;

    private Context context;
    private SQLiteDatabase database;

    private GOSQLiteProvider(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        open();
    }

    public static synchronized GOSQLiteProvider getInstance(Context context) {
        if (instance == null) {
            instance = new GOSQLiteProvider(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Opens the database of the recorded version; with none recorded, or its file missing (e.g.
     * another language), the bundled database is copied and its version recorded.
     */
    private void open() {
        final int language = GOLocaleManager.from(context).getLanguage();
        final int version = GOUpdateService.getCurrentDatabaseVersion(context);
        File file = context.getDatabasePath(Build.getDatabaseName(language, version));
        // A missing record and a missing file (e.g. another language) both fall back to the
        // bundled copy.
        if (version == GOUpdateService.SCHEDULE_VERSION_NOT_SET || !file.exists()) {
            // The copy is named after the bundle version, not the recorded one.
            file = context.getDatabasePath(Build.getDatabaseName(language, BUNDLE_DATABASE_VERSION));
            try {
                copy(context.getAssets().open(String.format(Locale.US, Build.ORIGIN_DATABASE, BUNDLE_DATABASE_VERSION)),
                        language, BUNDLE_DATABASE_VERSION, file);
            } catch (IOException e) {
                // Nothing can be served without a database, so construction fails rather than
                // leaving the field null.
                throw new IllegalStateException("The bundled database cannot be installed", e);
            }
            // Recorded only after copy() renamed the complete file.
            GOUpdateService.initialiseDatabaseVersionToBundleVersion(context);
        }
        database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Installs a downloaded database as the one of the given data version and switches to it; the
     * previous database file is deleted. The caller records the version.
     */
    public synchronized void installDatabase(File source, int version) throws IOException {
        final int language = GOLocaleManager.from(context).getLanguage();
        final File target = context.getDatabasePath(Build.getDatabaseName(language, version));
        // The copy is done before switching, so a failure keeps the current database open and in
        // use.
        copy(new FileInputStream(source), language, version, target);
        final SQLiteDatabase previous = database;
        // The new database is opened before the old one is closed, so the field never holds a
        // closed database.
        database = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        previous.close();
        // Installing the same language and version again writes to the file now open, which must
        // not be deleted.
        if (!target.getPath().equals(previous.getPath())) {
            SQLiteDatabase.deleteDatabase(new File(previous.getPath()));
        }
    }

    /**
     * Writes the stream to the temporary name, then renames it, so a database file is always
     * complete.
     */
    private void copy(InputStream in, int language, int version, File target) throws IOException {
        // The temporary file sits beside the target, in the same folder, and its name carries the
        // language and version.
        final File temp = new File(target.getParentFile(), String.format(Locale.US, Build.TEMP_DATABASE_TEMPLATE, language, version));
        target.getParentFile().mkdirs();
        try {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("Cannot rename " + temp + " to " + target);
        }
    }

    /**
     * Reopens the database of the current language and recorded version.
     */
    @Override
    public synchronized void flush(Context context) {
        // Set before open(), which reads the language and version through this context.
        this.context = context.getApplicationContext();
        database.close();
        // open() chooses the file from the current language and recorded version, so a language
        // change switches databases here.
        open();
    }
}
