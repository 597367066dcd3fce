// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): a successful sign-in and the
// asked permissions the user declined in it. The app reads the new token from AccessToken.getCurrentAccessToken().
package com.facebook.login;

import java.util.Set;

public class LoginResult {

    private final Set<String> recentlyDeniedPermissions;

    LoginResult(Set<String> recentlyDeniedPermissions) {
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
