package com.allevan.android.goevent.root;

import android.app.Application;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

/**
 * The application: checks for new content over the air when it starts, and reloads the managers
 * after an update.
 */
public class GoeventApplication extends Application {

    @Override
    public void onCreate() {
        // Runs on every process start, so a check for new content begins at each launch.
        super.onCreate();

        // Offline, the update service just fails its download and reports an error.
        GOUpdateManager.from(this).start();
    }

    /**
     * Makes every manager drop its cached content and reload it from the current data. The
     * database comes first, since the other managers read from it.
     */
    public void flushManagers() {
        GOSQLiteProvider.getInstance(this).flush(this);
        GOConfigManager.from(this).flush(this);
        GOTextManager.from(this).flush(this);
        GOColorManager.from(this).flush(this);
        GOMapManager.from(this).flush(this);
        // FeatureHelper is flushed statically, without a context. LeftMenuFragment builds its list
        // from it.
        FeatureHelper.flush();
    }
}
