// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): initialising keeps the
// application context and brings back the access token of an earlier sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.restore(applicationContext);
    }

    public static void setApplicationId(String applicationId) {
        // The stand-in talks to no Facebook application.
    }

    /**
     * Public in the SDK; package-private here.
     */
    static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
