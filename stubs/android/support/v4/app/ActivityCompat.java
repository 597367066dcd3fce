// Stand-in for support-v4's ActivityCompat (r7 has no permission calls): run-time permission requests go to
// the framework Activity (API 23+).
package android.support.v4.app;

import android.app.Activity;

/**
 * Below API 23 this throws, where the library answers the request itself.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
