package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.deezer.sdk.network.connect.event.DialogListener;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;

import java.lang.ref.WeakReference;

/**
 * Click handler that starts a Deezer login with extra permissions and stores the returned profile
 * on success.
 */
public class DeezerServiceOnConnectListener implements View.OnClickListener {
	/**
	 * Held weakly so a pending click handler does not keep a finished activity alive.
	 */
	private WeakReference<Activity> activityRef;
	private DeezerConnectDialogListener dialogListener;
	private String[] permissions;
	
	public DeezerServiceOnConnectListener(Activity activity, final AudioServiceConnectionListener connectionListener, String[] permissions) {
		this.activityRef = new WeakReference<Activity>(activity);
		// The application context outlives the activity, so the login result can still be saved
		// after it is gone.
		this.dialogListener =  new DeezerConnectDialogListener(activity.getApplicationContext(), connectionListener);
		this.permissions = permissions;
	}

	@Override
	public void onClick(View v) {
		final Activity activity = activityRef.get();
        // Clicks after the activity is collected are ignored.
        if (null != activity) {
        	GOUserSession.from(activity).getGCDeezer().connectToDeezerWithAdditionnalPermissions(activity, dialogListener, permissions);
        }
	}
	
	private class DeezerConnectDialogListener implements DialogListener {
		private WeakReference<Context> contextRef;
		private AudioServiceConnectionListener connectionListener;
		
		public DeezerConnectDialogListener(Context context, AudioServiceConnectionListener connectionListener){
			contextRef = new WeakReference<Context>(context);
			this.connectionListener = connectionListener;
		}
		
		@Override
		public void onCancel() {
			
		}

		@Override
		public void onComplete(Bundle values) {
			Context context = contextRef.get();
			// Profile storage is skipped without a context, but connectionListener is still told
			// of completion.
			if(context != null){
				int status = values.getInt("status");
				String id = values.getString("id");
				String lastName = values.getString("lastname");
				String firstName = values.getString("firstname");
				String email = values.getString("email");
				// Stored under the same "old" key it is read from.
				int age = values.getInt("old");
				
				SharedPreferences.Editor prefsEditor = context.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE).edit();
				prefsEditor.putInt("status", status).commit(); 
				prefsEditor.putString("id", id).commit(); 
				prefsEditor.putString("lastname", lastName).commit(); 
				prefsEditor.putString("firstname", firstName).commit();
				prefsEditor.putString("email", email).commit();
				prefsEditor.putInt("old", age).commit();
				
				GOMetricsManager.from(context)
					.sendEvent("user_deezer", "login", null, null);
			}
			connectionListener.onComplete(values);
		}

		@Override
		public void onException(Exception e) {
			// The exception detail is not passed on; listeners only learn that an error happened.
			connectionListener.onError();
		}

	}
}
