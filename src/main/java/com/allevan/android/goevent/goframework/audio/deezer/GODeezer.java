/*
 * Wraps a Deezer SDK DeezerConnect for the app. The constructor creates the connection and
 * restores any stored session, and the connect methods open the authorization dialog with the
 * default permissions plus optional extra ones. After a successful authorization,
 * AuthDialogListener saves the session, fetches the current user's profile, hands the parsed
 * result to the caller's listener and broadcasts a connected status. Disconnecting logs out,
 * blanks the stored user fields, clears the saved session and broadcasts a disconnected status.
 * The request helpers run API calls synchronously or asynchronously on the same connection, so
 * they use whatever session it currently holds.
 */
package com.allevan.android.goevent.goframework.audio.deezer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.SessionStore;
import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.AsyncDeezerTask;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.network.request.event.RequestListener;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GODeezer {
	private final static String TAG = GODeezer.class.getSimpleName();

	/**
	 * The action, the category and the boolean extra together make up the status broadcast sent on
	 * login and logout. The extra is true for connected and false for disconnected, and a
	 * receiver's filter must list this category to match.
	 */
	public static final String ACTION_DEEZER_CHANGE_STATUS = "com.allevan.android.goevent.goframework.audio.deezer.action.DEEZER_CHANGE_STATUS";
	public static final String CATEGORY_DEEZER_STATUS = "com.allevan.android.goevent.goframework.audio.deezer.category.DEEZER_STATUS";
	public static final String DEEZER_EXTRA_CONNECT_STATUS = "com.allevan.android.goevent.goframework.audio.deezer.DEEZER_CONNECT_STATUS";

	/** Request permissions */
	private static final String[] DEFAULT_PERMISSIONS = new String[] { "basic_access", "email" };
	private final DeezerConnect deezerConnect;

	public GODeezer(Context context) {
		deezerConnect = new DeezerConnect(context,"YOUR_DEEZER_APP_ID");
		// Restoring right after creation lets isSessionValid report an earlier login without
		// showing the dialog again.
		new SessionStore().restore(deezerConnect, context);
	}

	public DeezerConnect get() {
		return deezerConnect;
	}

	public void disconnectFromDeezer(Activity activity){
		if(deezerConnect!=null){
			deezerConnect.logout(activity);
		}
		// Resets the stored status and profile fields to 0 or empty strings so that readers of
		// these preferences see a logged-out user, committing after each put.
		SharedPreferences.Editor settings = activity.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE).edit();
		settings.putInt("status", 0).commit();
		settings.putString("id","").commit();
		settings.putString("lastname","").commit();
		settings.putString("firstname","").commit();
		settings.putString("email","").commit();
		settings.putInt("old", 0).commit();
		//clear datas automatically when logout from Deezer
		new SessionStore().clear(activity);
		// The broadcast is sent only after the local data has been cleared, so receivers that read
		// it find the logged-out values.
		Intent intent = new Intent(ACTION_DEEZER_CHANGE_STATUS);
		intent.putExtra(DEEZER_EXTRA_CONNECT_STATUS, false);
		intent.addCategory(CATEGORY_DEEZER_STATUS);
		activity.sendBroadcast(intent);
		GOMetricsManager.from(activity).sendEvent("user_deezer", "logout", null, null);
	}

	public void connectToDeezer(Activity activity, DialogListener dl) {
		connectToDeezerWithAdditionnalPermissions(activity, dl, null);
	}

	/**
	 * With extra permissions, builds a new array with the defaults first and the extras appended.
	 * For example, the two defaults plus one extra give three entries, with the extra in the last
	 * slot. With null, the default array is passed as it is.
	 */
	public void connectToDeezerWithAdditionnalPermissions(Activity activity,DialogListener dl , String additionnalPermissions[]) {
		if(additionnalPermissions != null) {
			String permissions[] = new String[DEFAULT_PERMISSIONS.length + additionnalPermissions.length];
			System.arraycopy(DEFAULT_PERMISSIONS, 0, permissions, 0, DEFAULT_PERMISSIONS.length);
			System.arraycopy(additionnalPermissions, 0, permissions, DEFAULT_PERMISSIONS.length, additionnalPermissions.length);
			deezerConnect.authorize(activity, permissions, new AuthDialogListener(activity,dl));
		} else {
			deezerConnect.authorize(activity, DEFAULT_PERMISSIONS, new AuthDialogListener(activity, dl));
		}
	}

	public boolean isSessionValid(){
		return deezerConnect.isSessionValid();
	}


	/**
	 * Runs the request on an AsyncDeezerTask, whereas the overload that takes a Bundle hands it to
	 * requestAsync instead.
	 */
	public void executeAsyncRequest(String url, RequestListener requestListener) {
		DeezerRequest deezerRequest = new DeezerRequest(url);
		AsyncDeezerTask task = new AsyncDeezerTask(deezerConnect, requestListener);
		task.execute(deezerRequest);
	}
	public String executeRequest(String url) throws DeezerError, IOException {
		return executeRequest(url,null);
	}
	/**
	 * Blocks until the response arrives and returns its raw text, passing DeezerError and
	 * IOException on to the caller.
	 */
	public String executeRequest(String url, Bundle bundle) throws DeezerError, IOException{
		DeezerRequest deezerRequest = new DeezerRequest(url, bundle);
		return deezerConnect.requestSync(deezerRequest);
	}
	public void executeAsyncRequest(String url, Bundle bundle, RequestListener requestListener){
		DeezerRequest deezerRequest = new DeezerRequest(url, bundle);
		deezerConnect.requestAsync(deezerRequest , requestListener);
	}

	/**
	 * An inner class so that it can use the outer deezerConnect and executeAsyncRequest, and it
	 * forwards each outcome to the caller's listener.
	 */
	class AuthDialogListener implements DialogListener {
		private DialogListener listener;
		private Context context;
		public AuthDialogListener(Context context,DialogListener dl) {
			listener = dl;
			this.context = context;
		}

		/**
		 * The session is saved before the profile is fetched, so the stored session exists even if
		 * that request fails. The caller's onComplete receives the bundle built from the profile
		 * JSON, not the authorization values.
		 */
		public void onComplete(Bundle values) {
			new SessionStore().save(deezerConnect, context);
			Bundle params = new Bundle();
			executeAsyncRequest(DeezerUtils.getDeezerMeUrl(), params,
					new RequestListener() {
						@Override
						public void onComplete(String response, Object requestId) {
							try {
								// A response that fails to parse is reported through onException
								// as a DeezerError, and no connected broadcast is sent in that
								// case.
								JSONObject obj = new JSONObject(response);
								listener.onComplete(DeezerUtils.computeJSONMe(obj));
								Intent intent = new Intent(ACTION_DEEZER_CHANGE_STATUS);
								intent.putExtra(DEEZER_EXTRA_CONNECT_STATUS, true);
								intent.addCategory(CATEGORY_DEEZER_STATUS);
								context.sendBroadcast(intent);
							} catch (JSONException e) {
								listener.onException(new DeezerError("JSONException", e));
							}
						}
						@Override
						public void onException(Exception e, Object requestId) {
							// Failures of the profile request go straight to the caller's
							// listener.
							listener.onException(e);
						}

					});
		}

		public void onCancel() {
			listener.onCancel();
		}

		@Override
		public void onException(Exception e) {
			// Authorization errors are logged and then forwarded unchanged.
			Log.e(TAG, "LoginDialogListener onException -", e);
			listener.onException(e);
		}
	}

}
