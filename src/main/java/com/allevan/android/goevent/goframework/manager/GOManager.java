package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * A process-wide manager whose cached content is dropped and reloaded after an OTA update.
 */
public interface GOManager {

    /**
     * Reloads in place, so callers keep using the same manager instance.
     */
    void flush(Context context);
}
