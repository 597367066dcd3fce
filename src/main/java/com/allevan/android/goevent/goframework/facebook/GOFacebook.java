/*
 * Wraps the Facebook SDK login flow and keeps the logged-in user's profile, music likes and friend
 * list in a private SharedPreferences file, whose stored ID also serves as the record that the
 * user is known. A caller passes a FacebookSessionTask to execute, which either reports an open
 * session at once or starts a read-permission login. LoginCallback then routes the SDK result to
 * the task's listener methods and, on a first login, starts a batched Graph sync. After a
 * successful sync, registered FacebookUserListeners receive the stored properties as a Bundle,
 * while disconnect clears the file, logs out and tells them the user is gone. The hosting activity
 * must forward onActivityResult so the CallbackManager sees login results.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.view.RoundDrawable;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;

import greendroid.image.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GOFacebook
{
	/**
	 * Keys of the Facebook preference file. ID, NAME, EMAIL, GENDER, LOCALE and TIMEZONE are also
	 * the JSON field names read from the "me" response, AGE_RANGE_MIN and AGE_RANGE_MAX hold the
	 * flattened nested age_range object, and FRIENDS and BANDS hold raw response JSON.
	 */
	public interface Property
	{
		String ID = "id";
		String NAME = "name";
		String EMAIL = "email";
		String GENDER = "gender";
		String AGE_RANGE_MIN = "age_range_min";
		String AGE_RANGE_MAX = "age_range_max";
		String LOCALE = "locale";
		String TIMEZONE = "timezone";
		String FRIENDS = "friends";
		String BANDS = "bands";
	}

	/**
	 * onUserConnected receives every stored preference as a String Bundle. onUserDisconnected
	 * follows a cleared or missing profile. onUserNotConnected is sent only at registration, when
	 * nothing is stored and no sync is running.
	 */
	public interface FacebookUserListener
	{
		void onUserConnected(Context context, Bundle properties);

		void onUserDisconnected(Context context);

		void onUserNotConnected(Context context);
	}

	/**
	 * sessionOpened and sessionClosed answer execute and a first login. permissionsEnsured and
	 * permissionsDenied answer a re-authorization started through ensureReadPermissions or
	 * ensurePublishPermissions.
	 */
	public interface FacebookSessionListener
	{
		void sessionOpened(Context context);

		void sessionClosed(Context context);

		void permissionsEnsured(Context context);

		void permissionsDenied(Context context);
	}

	public static abstract class FacebookSessionTask implements FacebookSessionListener
	{
		/**
		 * Set to true just before a permission re-login is launched. LoginCallback reads it to
		 * tell a re-authorization result from a first login, and resets it to false on each
		 * re-authorization outcome.
		 */
		private boolean pendingPublishReauthorization = false;
		private GOFacebook manager;

		public FacebookSessionTask(GOFacebook manager)
		{
			this.manager = manager;
		}

		public void setPendingPublishReauthorization(boolean b)
		{
			this.pendingPublishReauthorization = b;
		}

		public boolean getPendingPublishReauthorization()
		{
			return pendingPublishReauthorization;
		}

		/**
		 * An activity must be passed to be able to show the Facebook authentication screen, if a session
		 * is closed
		 *
		 * @return if true, indicates that the session was in a state with the specified permissions,
		 * else false.
		 */
		protected final boolean ensureReadPermissions(Activity activity, List<String> permissions)
		{
			// Returns at once. When it returns false and an activity was given, the outcome
			// arrives later on this task through permissionsEnsured, permissionsDenied or
			// sessionClosed.
			return manager.ensureReadPermissions(activity, this, permissions);
		}

		protected final boolean ensurePublishPermissions(Activity activity, List<String> permissions)
		{
			return manager.ensurePublishPermissions(activity, this, permissions);
		}
	}

	/**
	 * Changed only inside synchronized methods. Code that iterates over it while calling listeners
	 * works on a copy.
	 */
	private List<FacebookUserListener> userListeners = new ArrayList<>();
	/**
	 * Requested by execute when no access token exists.
	 */
	private final static List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends", "email", "user_likes");

	private static final String TAG = GOFacebook.class.getSimpleName();
	/**
	 * Created lazily by from, which is not synchronized, so the first call should come from a
	 * single thread.
	 */
	private static GOFacebook instance;
	/**
	 * Non-null while a Graph batch is running. syncFacebookData uses it to avoid starting a second
	 * batch, registerUserListener uses it to hold back onUserNotConnected, and onPostExecute
	 * resets it to null.
	 */
	private GraphRequestAsyncTask syncTask;
	/**
	 * Created on the first login attempt and shared by all later ones; onActivityResult forwards
	 * results only once it exists.
	 */
	private CallbackManager callbackManager;
	/**
	 * Optional receiver, passed to FavoritesSyncService as its status receiver when a sync
	 * succeeds.
	 */
	private ResultReceiver favoritesReceiver;

	/**
	 * The context is not used; all state lives in the field initialisers.
	 */
	public GOFacebook(Context context)
	{
	}

	/**
	 * Only the first call initialises the SDK and sets the application ID. Later calls return the
	 * same instance whatever context they pass.
	 */
	public static GOFacebook from(Context context)
	{
		if (instance == null)
		{
			FacebookSdk.sdkInitialize(context);
			FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
			instance = new GOFacebook(context);
		}
		return instance;
	}

	/**
	 * Looks only at the SDK's current access token, not at the cached profile, so a user can be
	 * connected while their info is still unknown.
	 */
	public boolean isConnected()
	{
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Duplicate listeners are ignored. The new listener is told the current state at once, and
	 * only that listener is called here.
	 */
	public synchronized void registerUserListener(Context context, FacebookUserListener l)
	{
		if (!userListeners.contains(l))
		{
			userListeners.add(l);
		}
		// If no profile is stored yet and a sync is in progress, nothing is reported now; the
		// listener hears from notifyUserListeners when the batch finishes.
		if (!isFacebookUserInfoUnknown(context))
		{
			Bundle props = getFacebookProperties(context);
			if (props == null)
			{
				l.onUserDisconnected(context);
			}
			else
			{
				l.onUserConnected(context, props);
			}
		}
		else if (syncTask == null)
		{
			l.onUserNotConnected(context);
		}
	}

	public void setFacebookFavoritesSyncReceiver(ResultReceiver receiver)
	{
		this.favoritesReceiver = receiver;
	}

	/**
	 * Removes a single occurrence, and add never inserts duplicates.
	 */
	public synchronized void unregisterUserListener(FacebookUserListener l)
	{
		if (userListeners.contains(l))
		{
			userListeners.remove(l);
		}
	}

	public void execute(Activity activity, FacebookSessionTask task)
	{
		execute(activity, true, task);
	}

	/**
	 * With openIfNeeded false no login screen is shown, and a missing token is reported as
	 * sessionClosed followed by a full disconnect. The SDK is initialised on every call, not only
	 * in from.
	 */
	public void execute(Activity activity, boolean openIfNeeded, FacebookSessionTask task)
	{
		FacebookSdk.sdkInitialize(activity);
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");

		if (AccessToken.getCurrentAccessToken() == null)
		{
			if (openIfNeeded)
			{
				try
				{
					if (callbackManager == null)
					{
						callbackManager = CallbackManager.Factory.create();
					}
					// Registers a fresh LoginCallback bound to this task, so the next login result
					// reaches this task.
					LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback(activity, task));
					LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error when opening session:" + e);
					// An exception while launching the login counts as a failed session, so the
					// task gets sessionClosed and the stored data is cleared.
					notifyAndDisconnect(activity, task);
				}
			}
			else
			{
				notifySessionClosed(activity, task);
			}
		}
		else
		{
			// When a token already exists, the task is told the session is open without a login or
			// a sync.
			notifySessionOpened(activity, task);
		}
	}

	/**
	 * Unlike notifySessionClosed, this method is not synchronized; otherwise it behaves the same,
	 * and disconnect notifies every user listener.
	 */
	private void notifyAndDisconnect(Context context, FacebookSessionListener l)
	{
		if (l != null)
		{
			l.sessionClosed(context);
		}
		disconnect(context);
	}

	private synchronized void notifySessionOpened(Context context, FacebookSessionListener l)
	{
		if (l != null)
		{
			l.sessionOpened(context);
		}
	}

	private synchronized void notifySessionClosed(Context context, FacebookSessionListener l)
	{
		if (l != null)
		{
			l.sessionClosed(context);
		}
		disconnect(context);
	}

	private synchronized void notifyPermissionsEnsured(Context context, FacebookSessionListener l)
	{
		if (l != null)
		{
			l.permissionsEnsured(context);
		}
	}

	private synchronized void notifyPermissionsDenied(Context context, FacebookSessionListener l)
	{
		if (l != null)
		{
			l.permissionsDenied(context);
		}
	}

	private synchronized void notifyUserListeners(Context context)
	{
		// A null Bundle means the stored user info is unknown, which is reported to every listener
		// as a disconnect. The loops go over a copy, since a listener may unregister itself, as
		// MusicRecommenderWelcomeFragment does.
		Bundle props = getFacebookProperties(context);
		if (props == null)
		{
			for (FacebookUserListener l : new ArrayList<>(userListeners))
			{
				l.onUserDisconnected(context);
			}
		}
		else
		{
			for (FacebookUserListener l : new ArrayList<>(userListeners))
			{
				l.onUserConnected(context, props);
			}
		}
	}

	/**
	 * An activity must be passed to be able to show the Facebook authentication screen, if a session
	 * is closed
	 *
	 * @param activity    An activity must be passed to be able to show the Facebook authentication screen, if a session is closed.
	 * @param permissions The required permissions.
	 * @return true if the session is active and the permissions are granted, false otherwise.
	 */
	protected final boolean ensureReadPermissions(Activity activity, FacebookSessionTask sessionListener, List<String> permissions)
	{
		// Delegates with publish set to false, so any missing permissions are requested through
		// logInWithReadPermissions.
		return ensurePermissions(activity, sessionListener, permissions, false);
	}

	/**
	 * An activity must be passed to be able to show the Facebook authentication screen, if a session
	 * is closed
	 *
	 * @param activity    An activity must be passed to be able to show the Facebook authentication screen, if a session is closed.
	 * @param permissions The required permissions.
	 * @return true if the session is active and the permissions are granted, false otherwise.
	 */
	protected final boolean ensurePublishPermissions(Activity activity, FacebookSessionTask sessionListener, List<String> permissions)
	{
		// Delegates with publish set to true, so missing permissions are requested through
		// logInWithPublishPermissions.
		return ensurePermissions(activity, sessionListener, permissions, true);
	}

	/**
	 * Example: asking for ["email", "user_likes"] while the token grants {"public_profile",
	 * "email"} fails the subset test, launches a login for both permissions and returns false.
	 * With a null activity it returns false and shows no screen.
	 */
	private final boolean ensurePermissions(Activity activity, FacebookSessionTask sessionListener, List<String> permissions, boolean publish)
	{
		boolean permissionsGranted = true;

		Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();

		if (grantedPermissions == null || !isSubsetOf(permissions, grantedPermissions))
		{

			if (activity != null)
			{
				if (callbackManager == null)
				{
					callbackManager = CallbackManager.Factory.create();
				}
				LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback(activity, sessionListener));

				try
				{
					// Set before the login is launched so the callback treats its result as a
					// re-authorization, not as a first login.
					sessionListener.setPendingPublishReauthorization(true);
					if (publish)
					{
						LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
					}
					else
					{
						LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error when opening session:" + e);
					// A launch failure here is reported straight to the task as sessionClosed,
					// without the disconnect that execute performs on failure.
					sessionListener.sessionClosed(activity);
				}
			}
			permissionsGranted = false;
		}

		return permissionsGranted;
	}

	/**
	 * Example: an empty subset returns true. ["email"] checked against {"email", "public_profile"}
	 * returns true, and ["user_likes"] returns false on the first missing entry.
	 */
	protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps only the application context, through a weak reference, so the SDK callback does not
	 * keep an activity alive.
	 */
	private class LoginCallback implements FacebookCallback<LoginResult>
	{
		private final WeakReference<Context> contextRef;
		private FacebookSessionTask sessionTask;

		public LoginCallback(Context context, FacebookSessionTask sessionTask)
		{
			this.contextRef = new WeakReference<>(context.getApplicationContext());
			this.sessionTask = sessionTask;
		}

		public void onLoginResult(LoginResult loginResult)
		{
			Context context = contextRef.get();

			// When no re-authorization is pending, a successful result is treated as the first
			// login, which logs a metric and opens the session. A re-authorization in which the user
			// declined a permission denies the permissions.
			if (sessionTask.getPendingPublishReauthorization() && loginResult.getRecentlyDeniedPermissions().isEmpty())
			{
				sessionTask.setPendingPublishReauthorization(false);
				notifyPermissionsEnsured(context, sessionTask);
			}
			else if (!sessionTask.getPendingPublishReauthorization())
			{
				GOMetricsManager.from(context).sendEvent("user_fb", "login", null, null);
				notifySessionOpened(context, sessionTask);
				// The task is dropped once it has been told the session opened. The sync that
				// follows reports to the user listeners instead.
				sessionTask = null;
				// Fetches from Graph only when no profile ID is stored, so logging in again with
				// cached data starts no requests.
				syncFacebookData(context);
			}
			else
			{
				sessionTask.setPendingPublishReauthorization(false);
				notifyPermissionsDenied(context, sessionTask);
			}
		}

		@Override
		public void onSuccess(LoginResult loginResult)
		{
			onLoginResult(loginResult);
		}

		@Override
		public void onCancel()
		{
			// Cancelling a re-authorization only denies the permissions. Cancelling the first login
			// ends the session, including the disconnect.
			if (sessionTask.getPendingPublishReauthorization())
			{
				sessionTask.setPendingPublishReauthorization(false);
				notifyPermissionsDenied(contextRef.get(), sessionTask);
			}
			else
			{
				notifySessionClosed(contextRef.get(), sessionTask);
			}
		}

		/**
		 * An error during a re-authorization only denies the permissions, while an error during a
		 * first login closes the session and clears all stored data.
		 */
		@Override
		public void onError(FacebookException e)
		{
			Context context = contextRef.get();

			if (sessionTask.getPendingPublishReauthorization())
			{
				sessionTask.setPendingPublishReauthorization(false);
				notifyPermissionsDenied(context, sessionTask);
			}
			else
			{
				notifyAndDisconnect(context, sessionTask);
			}
		}
	}

	/**
	 * Clears the whole preference file, including profile, friends and bands, and logs the SDK
	 * out. Because commit writes synchronously, isFacebookUserInfoUnknown returns true as soon as
	 * this returns. Every registered listener then gets onUserDisconnected.
	 */
	public synchronized void disconnect(Context context)
	{
		GOAccountManager aManager = GOAccountManager.from(context);
		context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().clear().commit();
		LoginManager.getInstance().logOut();
		aManager.onFacebookLoggedOff();
		GOMetricsManager.from(context).sendEvent("user_fb", "logout", null, null);

		for (FacebookUserListener l : new ArrayList<>(userListeners))
		{
			l.onUserDisconnected(context);
		}
	}

	/**
	 * Returns null when the user is unknown; otherwise it copies every entry. This class writes
	 * only Strings to the file, so the cast matches what the Graph callbacks store.
	 */
	public Bundle getFacebookProperties(Context context)
	{
		Bundle properties = null;
		if (!isFacebookUserInfoUnknown(context))
		{
			properties = new Bundle();
			Map<String, ?> keys = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).getAll();

			for (String key : keys.keySet())
			{
				properties.putString(key, (String) keys.get(key));
			}
		}
		return properties;
	}

	/**
	 * Builds the "me" request for profile fields and starts it with executeAsync before returning
	 * it to the caller.
	 */
	private GraphRequest requestUserInfo(final Context context)
	{
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("fields", "id,name,email,locale,timezone,gender,age_range");
		paramsBundle.putString("access_token", AccessToken.getCurrentAccessToken().getToken());

		GraphRequest request = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"me",
			paramsBundle,
			HttpMethod.GET,
			null
		);

		request.setCallback(new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				// Fields read with getString or getInt (id, name, gender, locale and timezone) are
				// required: if any is missing, the JSONException skips the commit and nothing is
				// stored, not even the ID, so the user stays unknown.
				if (response.getError() == null)
				{
					JSONObject json = response.getJSONObject();
					SharedPreferences.Editor editor = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit();
					try
					{
						editor.putString(GOFacebook.Property.ID, json.getString(GOFacebook.Property.ID));
						// A missing email becomes a null value, which SharedPreferences treats as
						// removing the key.
						editor.putString(GOFacebook.Property.EMAIL, json.optString(GOFacebook.Property.EMAIL, null));
						editor.putString(GOFacebook.Property.NAME, json.getString(GOFacebook.Property.NAME));
						// A profile without an email or an age range keeps its other fields.
						JSONObject data = json.optJSONObject("age_range");
						if (data != null && data.has("min"))
						{
							try
							{
								editor.putString(GOFacebook.Property.AGE_RANGE_MIN, Integer.toString(data.getInt("min")));
							}
							catch (JSONException e)
							{
								// ignore exception
							}
						}

						if (data != null && data.has("max"))
						{
							try
							{
								editor.putString(GOFacebook.Property.AGE_RANGE_MAX, Integer.toString(data.getInt("max")));
							}
							catch (JSONException e)
							{
								// ignore exception
							}
						}

						editor.putString(GOFacebook.Property.GENDER, json.getString(GOFacebook.Property.GENDER));
						editor.putString(GOFacebook.Property.LOCALE, json.getString(GOFacebook.Property.LOCALE));

						// The timezone offset is stored as an integer string; getInt truncates a
						// fractional offset, so 5.5 is stored as "5".
						editor.putString(GOFacebook.Property.TIMEZONE, Integer.toString(json.getInt(GOFacebook.Property.TIMEZONE)));

						// The commit runs only after all required fields are parsed. The ID
						// written here is the key isFacebookUserInfoUnknown checks.
						editor.commit();
					}
					catch (JSONException e)
					{
						// We failed to read the JSON Object
					}
				}
			}
		});
		request.executeAsync();
		return request;
	}

	/**
	 * Returned without being executed, so it runs only as part of the sync batch. The limit asks
	 * for up to 1000 friend IDs in one page, and only that response's JSON is stored; no further
	 * pages are requested.
	 */
	private GraphRequest requestFriends(final Context context)
	{
		Bundle paramsBundle = new Bundle();
		paramsBundle.putInt("limit", 1000);
		paramsBundle.putString("fields", "id");

		GraphRequest request = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"/me/friends",
			paramsBundle,
			HttpMethod.GET,
			null
		);

		request.setCallback(new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() == null)
				{
					JSONObject json = response.getJSONObject();
					SharedPreferences.Editor editor = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit();
					editor.putString(GOFacebook.Property.FRIENDS, json.toString());
					editor.commit();
				}
			}
		});
		return request;
	}

	/**
	 * Works like requestFriends, asking for id, name and category of the music likes and storing
	 * the raw response JSON under BANDS.
	 */
	private GraphRequest requestMusic(final Context context)
	{
		Bundle paramsBundle = new Bundle();
		paramsBundle.putInt("limit", 1000);
		paramsBundle.putString("fields", "id,name,category");

		GraphRequest request = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"/me/music",
			paramsBundle,
			HttpMethod.GET,
			null
		);

		request.setCallback(new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() == null)
				{
					JSONObject json = response.getJSONObject();
					SharedPreferences.Editor editor = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit();
					editor.putString(GOFacebook.Property.BANDS, json.toString());
					editor.commit();
				}
			}
		});
		return request;
	}

	/**
	 * Runs only while the profile is unknown. The three requests are added only when a token
	 * exists and no batch is running, so otherwise the batch stays empty and nothing starts.
	 */
	private void syncFacebookData(final Context context)
	{
		if (isFacebookUserInfoUnknown(context))
		{
			GraphRequestBatch batch = new GraphRequestBatch();
			if (from(context).isConnected() && syncTask == null)
			{
				// The order matters: onPostExecute reads results.get(0) as the user-info response,
				// and only that response's error decides between notifying listeners and
				// disconnecting.
				batch.add(requestUserInfo(context));
				batch.add(requestMusic(context));
				batch.add(requestFriends(context));
			}
			if (batch.size() > 0)
			{
				syncTask = new GraphRequestAsyncTask(batch)
				{
					@Override
					protected void onPostExecute(List<GraphResponse> results)
					{
						super.onPostExecute(results);
						if (results.size() > 0)
						{
							if (results.get(0).getError() == null)
							{
								notifyUserListeners(context);
								// The favorites sync starts only when the "feature_fav_sync"
								// config flag is set and the user-info request succeeded.
								if (GOConfigManager.from(context).getBoolean("feature_fav_sync"))
								{
									Intent intent = new Intent(context, FavoritesSyncService.class);
									if (favoritesReceiver != null)
									{
										intent.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", favoritesReceiver);
									}
									context.startService(intent);
								}
							}
							else
							{
								disconnect(context);
							}
						}
						// Cleared after each batch, whatever its outcome, so a later login can
						// sync again and registerUserListener can report onUserNotConnected.
						syncTask = null;
					}
				};
				syncTask.execute();
			}
		}
	}

	/**
	 * The user counts as known once an ID is stored. A null context returns false, which callers
	 * treat as known.
	 */
	public boolean isFacebookUserInfoUnknown(Context context)
	{
		return context != null && !context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).contains(Property.ID);
	}

	/**
	 * Must be called from the hosting activity's onActivityResult. Until a login has been
	 * attempted, the callback manager is null and results are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (callbackManager != null)
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Static, so it needs no GOFacebook instance. It builds a 90 by 90 picture URL from the stored
	 * ID, using an empty ID when none is stored.
	 */
	public static void loadFacebookUserImage(ImageView image)
	{
		if (image != null)
		{
			AvatarLoadTask task = new AvatarLoadTask(image, image.getContext());
			SharedPreferences prefs = image.getContext().getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
			task.execute(String.format(Locale.US, "https://graph.facebook.com/%s/picture?width=90&height=90", prefs.getString(Property.ID, "")));
		}
	}

	/**
	 * Holds the ImageView weakly, so a view that leaves the screen during the download can be
	 * collected.
	 */
	private static class AvatarLoadTask extends AsyncTask<String, String, Bitmap>
	{
		private String imageUrl;
		private WeakReference<ImageView> imageViewRef;
		private Context context;

		public AvatarLoadTask(ImageView imageView, Context context)
		{
			this.imageViewRef = new WeakReference<>(imageView);
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			return loadBitmap(params);
		}

		/**
		 * Skips the download when the view is already gone. The image cache is keyed by the full
		 * URL, so a cache hit avoids the network and a downloaded bitmap is put in the cache for
		 * later calls.
		 */
		protected Bitmap loadBitmap(String... params)
		{
			Bitmap bitmap = null;

			ImageView imageView = imageViewRef.get();
			if (imageView != null)
			{
				imageUrl = params[0];
				ImageCache imgCache = ImageCache.from(context);
				bitmap = imgCache.get(imageUrl);
				if (bitmap == null)
				{
					bitmap = GOImageManager.getBitmapFromURL(imageUrl);
					imgCache.put(imageUrl, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			showBitmap(bitmap);
		}

		/**
		 * Runs on the UI thread after the download. It does nothing when the view was collected or
		 * no bitmap arrived, and otherwise wraps the bitmap in a RoundDrawable sized by the
		 * userinfo_image_size dimension.
		 */
		protected void showBitmap(Bitmap bitmap)
		{
			ImageView imageView = imageViewRef.get();
			if (imageView != null && bitmap != null)
			{
				int size = imageView.getResources().getDimensionPixelSize(R.dimen.userinfo_image_size);
				imageView.setImageDrawable(new RoundDrawable(bitmap, size));
			}
		}
	}
}
