// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): sign-in opens no activity, so
// there is never an activity result to deliver; LoginManager calls its callback itself.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
