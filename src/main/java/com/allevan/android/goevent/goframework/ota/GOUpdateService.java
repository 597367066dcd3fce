package com.allevan.android.goevent.goframework.ota;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * Runs the OTA updater tasks one after another on the IntentService worker thread, then reports
 * the outcome to GOUpdateManager.
 */
public class GOUpdateService extends IntentService {

    /**
     * Sentinel stored and returned when no schedule or image version has been recorded yet.
     */
    public static int SCHEDULE_VERSION_NOT_SET = -1;
    private static final String serviceName = GOUpdateService.class.getSimpleName();

    public GOUpdateService() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers this worker thread's priority so the downloads compete less with the UI.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Tasks run in the order getTasks returns them. Any result other than -2 or 1 just moves
        // on to the next task.
        for (GOAbstractUpdaterTask task : getTasks()) {
            int runResult = task.run();
            switch (runResult) {
                // -2 stops the whole run. Later tasks are skipped, and finish() is never called,
                // only error().
                case -2:
                    GOUpdateManager.from(this).error();
                    return;
                // 1 means the task applied new content. Managers are flushed before the broadcast,
                // so receivers reload fresh data.
                case 1:

                    ((GoeventApplication)getApplicationContext()).flushManagers();

                    Intent otaIntent = new Intent("com.allevan.android.goevent.gcframework.action.OTA");
                    otaIntent.putExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", task.getOTAType());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(otaIntent);
                    break;
            }
        }

        // Reached only when no task returned -2.
        GOUpdateManager.from(this).finish();
    }

    /**
     * Instanciates the task to execute to update the schedule, images, ...
     *
     * @return the list of tasks to run, in order.
     */
    protected GOAbstractUpdaterTask[] getTasks() {

        // Schedule first, then images. Each task gets the preference key under which it tracks its
        // own version.
        return new GOAbstractUpdaterTask[]{

                new GOScheduleUpdaterTask(this, GOWebServiceUtils.OTA_PATH_FILE_VERSION, GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP, "current_database_version_weatherfestival-2016"),

                new GOImagesUpdaterTask(this, GOWebServiceUtils.OTA_PATH_FILE_VERSION, GOWebServiceUtils.OTA_PATH_FILE_DATA_ZIP_FORMAT, "current_image_version_weatherfestival-2016")
        };
    }

    /**
     * Returns the current Database version
     */
    public static int getCurrentDatabaseVersion(Context context) {

        // Every version key lives in the "goevent" preferences file.
        SharedPreferences pref = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        return pref.getInt("current_database_version_weatherfestival-2016", SCHEDULE_VERSION_NOT_SET);
    }

    /**
     * Resets the overall version of the Database
     */
    public static void resetCurrentDatabaseVersion(Context context) {

        SharedPreferences pref = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the reset is on disk when this returns.
        pref.edit().putInt("current_database_version_weatherfestival-2016", SCHEDULE_VERSION_NOT_SET).commit();
    }

    /**
     * Sets the overall version of the Database to the version of the Database in the installed package
     */
    public static void initialiseDatabaseVersionToBundleVersion(Context context) {

        SharedPreferences pref = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Stores the fixed version of the bundled database, so OTA only fetches versions beyond
        // it.
        pref.edit().putInt("current_database_version_weatherfestival-2016", 53).commit();
    }

    /**
     * Sets the overall version of the Images to the version of the Images in the installed package
     */
    public static void initialiseImagesVersionToBundleVersion(Context context) {

        SharedPreferences pref = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Same fixed bundled version as the database, stored under the images key.
        pref.edit().putInt("current_image_version_weatherfestival-2016", 53).commit();
    }

    public static int getCurrentImagesVersion(Context context) {

        SharedPreferences pref = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Returns SCHEDULE_VERSION_NOT_SET if the images version was never stored.
        return pref.getInt("current_image_version_weatherfestival-2016", SCHEDULE_VERSION_NOT_SET);
    }
}
