package com.allevan.android.goevent.modules.base.favorites;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.facebook.AccessToken;

/**
 * Syncs the favourites with the user's web account (GOAccountManager) on a worker thread: registers the signed-in
 * Facebook user when there is no account yet, sends the favourites with the sharing choice and updates the
 * friends' favourites; the account listeners hear each step. The optional status receiver then gets 1 when all
 * went through, 0 otherwise.
 */
public class FavoritesSyncService extends IntentService {

    public static final String EXTRA_STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";

    public FavoritesSyncService() {
        // IntentService runs onHandleIntent on one worker thread, one intent at a time, and stops
        // when the queue is empty.
        super(FavoritesSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GOAccountManager accountManager = GOAccountManager.from(this);
        // -1 means no web account yet; only then is a Facebook sign-in tried.
        if (accountManager.getUserProjectId() == -1) {
            Bundle facebookProperties = GOFacebook.from(this).getFacebookProperties(this);
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Without Facebook properties or a current token no account is made, and the result
            // below is 0.
            if (facebookProperties != null && token != null) {
                accountManager.login(facebookProperties, token.getToken());
            }
        }
        // Short-circuits: the friends' favourites are updated only once the favourites were sent.
        boolean synced = accountManager.getUserProjectId() != -1
                && accountManager.sendFavorites()
                && accountManager.updateFriendsFavorites();

        // The receiver is optional; with none, the result is dropped.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if (receiver != null) {
            receiver.send(synced ? 1 : 0, Bundle.EMPTY);
        }
    }
}
