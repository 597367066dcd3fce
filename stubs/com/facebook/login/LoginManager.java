// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): sign-in is for the user the
// local web server describes at graph.facebook.com/me (see GraphRequest). It completes asynchronously on the main
// thread through the registered callback: success with a token holding the asked permissions (added to those already
// granted) but those the user declines, or cancel when there is no such user (no data, or 404). The user declines the
// permissions that me/permissions lists with the status "declined", as the Graph API answers them.
package com.facebook.login;

import android.app.Activity;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The CallbackManager is ignored here; the SDK routes the sign-in result through it from
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Only the token is cleared here; the SDK also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Collection<String> permissions) {
        final FacebookCallback<LoginResult> loginCallback = callback;
        new AsyncTask<Void, Void, GraphResponse>() {
            private final Set<String> declined = new HashSet<>();

            @Override
            protected GraphResponse doInBackground(Void... params) {
                GraphResponse answers = new GraphRequest(null, "me/permissions", null, HttpMethod.GET, null).executeAndWait();
                JSONArray data = answers.getError() == null ? answers.getJSONObject().optJSONArray("data") : null;
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject answer = data.optJSONObject(i);
                    if ("declined".equals(answer.optString("status")) && permissions.contains(answer.optString("permission"))) {
                        declined.add(answer.optString("permission"));
                    }
                }
                return new GraphRequest(null, "me", null, HttpMethod.GET, null).executeAndWait();
            }

            @Override
            protected void onPostExecute(GraphResponse me) {
                if (me.getError() != null) {
                    if (loginCallback != null) {
                        loginCallback.onCancel();
                    }
                    return;
                }
                Set<String> granted = new HashSet<>(permissions);
                granted.removeAll(declined);
                AccessToken previous = AccessToken.getCurrentAccessToken();
                if (previous != null) {
                    granted.addAll(previous.getPermissions());
                }
                AccessToken token = new AccessToken("token-" + me.getJSONObject().optString("id"), granted);
                AccessToken.setCurrentAccessToken(token);
                if (loginCallback != null) {
                    loginCallback.onSuccess(new LoginResult(declined));
                }
            }
        }.execute();
    }
}
