package com.allevan.android.goevent.modules.base.audio;

import android.os.Bundle;

/**
 * Told how a sign-in to a streaming service ended.
 */
public interface AudioServiceConnectionListener {

    /**
     * Carries no cause; only the failure itself is reported.
     */
    void onError();

    /** resultData: the signed-in user's profile (e.g. "status"), or null. */
    void onComplete(Bundle resultData);
}
