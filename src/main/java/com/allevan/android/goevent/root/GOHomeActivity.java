package com.allevan.android.goevent.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.derivation.OnBoardingConfig;
import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.manager.GOPubManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Pub;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingHelper;
import com.allevan.android.goevent.modules.editorial.DeezerHtmlFragment;
import com.allevan.android.goevent.modules.videoatlaunch.GOTeaserUtils;

import java.util.GregorianCalendar;

/**
 * Implement this interface in an Activity if you want to display a pub view as first screen.
 */
public interface GOHomeActivity {

	// Constants ------------------------------------------------------------------------------------------------------
	
	public static final String STATE_KEY_FORGET_EXTRA_INTENT =  "com.allevan.android.goevent.state.FORGET_EXTRA_INTENT";
	
	/**
	 * Read from the forwarded EXTRA_INTENT. An event is sent only when the category extra is
	 * present.
	 */
	public static final String EXTRA_METRIC_CATEGORY = "com.allevan.android.goevent.extra.CATEGORY";
	public static final String EXTRA_METRIC_ACTION = "com.allevan.android.goevent.extra.ACTION";
	public static final String EXTRA_METRIC_LABEL = "com.allevan.android.goevent.extra.LABEL";
	public static final String EXTRA_INTENT = "com.allevan.android.goevent.extra.INTENT";
	
	/**
	 * The teaser is started for result with this request code.
	 */
	public static final int TEASER_REQUEST_CODE = 7767;
	
	// Methods --------------------------------------------------------------------------------------------------------
	
	/** Implementation must return the pub view if displayed, <code>null</code> otherwise. */
	public View getPubView();
	
	/** Implementation must return the splash screen view if displayed, <code>null</code> otherwise. */
	public View getSplashscreenView();
	
	/** Implementation must inflate and display the pub view in a way that is appropriate to the activity. */
	public View inflatePubView();
	
	/** Implementation must inflate and display the on-boarding view. */
	public View inflateOnBoardingView();
	
	/**
	 * Implementation must inflate and display the splash screen view in a way that is appropriate to the activity.
	 */
	public View inflateSplashscreenView();
	
	/** Notify the implementation that it is time to start displaying the interface. */
	public void onAllStateProcessed();
	
	
	/**
	 * Startup sequence driven by currentState: 0 or 2 pub check, 1 splash, 3 pub display, 4 teaser
	 * check, 5 teaser dismissed, 6 on-boarding, 7 done. State 0 skips the splash and goes straight
	 * to the pub check.
	 */
	public static class State {

		// State ------------------------------------------------------------------------------------------------------
		
		public GCDetachableResultReceiver receiver;
		public Handler handler;
		/** The parent activity. */
		public Activity activity = null;
		/**
		 * Saved and restored through saveState and restoreState, so a recreated activity resumes
		 * at the same step.
		 */
		public int currentState = STATE_START;
		/** true until the activity has been told that all states were processed, false afterwards. */
		public boolean firstStart = true;
		
		// Sub-states and state-dependent settings --------------------------------------------------------------------
		
		private Runnable splashDismissTask = new Runnable() {
			@Override
			public void run() {
				// State 2 shares the pub-check branch with STATE_START. The next step starts
				// before the splash view is hidden.
				currentState = 2;
				processNextState();
				dismissSplashscreen();
			}
		};
		/** When the end of the display time has been reached and the pub view has not been tapped, it is dismissed. */
		private Runnable pubTimeoutTask = new Runnable() {
			@Override
			public void run() {
				// Animates only when on-boarding is disabled. dismissPub advances the sequence
				// only if a pub view exists.
				currentState = 4;
				dismissPub(!OnBoardingConfig.isEnabled());
			}
		};
		/** Linked to the current pub. */
		private Pub pendingPub;
		
		// Constructors -----------------------------------------------------------------------------------------------
		
		public State() {
			// Handler() binds to the calling thread's looper, so State must be built on the main
			// thread for the posted tasks to touch views.
			handler = new Handler();
			receiver = new GCDetachableResultReceiver(handler);
		}
		
		// Accessors --------------------------------------------------------------------------------------------------
		
		public void handleIntent(Intent intent) {
			if (activity != null && intent != null) {
				// The extra is removed after processing so a redelivered intent does not process
				// the notification twice. forceEndState then skips the splash, pub and teaser
				// steps.
				String notificationId = intent.getStringExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID");
				if (intent.getStringExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID") != null)
				{		
					GONotificationManager.from(activity).processNotification(notificationId, true);
					intent.removeExtra("com.allevan.android.goevent.goframework.manager.GONotificationManager.EXTRA_NOTIFICATION_ID");
					forceEndState();
				} else if (intent.getParcelableExtra(EXTRA_INTENT) != null && (intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					Intent forward = intent.getParcelableExtra(EXTRA_INTENT);
					try {
						// Only what the sender could open itself is forwarded: no screen of this app that is not
						// exported, and no grant on this app's content.
						ActivityInfo target = forward.resolveActivityInfo(activity.getPackageManager(), 0);
						// URI grant flags are cleared before the target check, so a forwarded
						// intent never carries them.
						forward.setFlags(forward.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
						// A null target, meaning nothing resolves, starts nothing. Only exported
						// activities or other apps' activities are started.
						if (target != null && (target.exported || !activity.getPackageName().equals(target.packageName))) {
							if (forward.hasExtra(EXTRA_METRIC_CATEGORY)) {
								GOMetricsManager.from(activity).sendEvent(forward.getStringExtra(EXTRA_METRIC_CATEGORY), forward.getStringExtra(EXTRA_METRIC_ACTION), forward.getStringExtra(EXTRA_METRIC_LABEL), null);
							}
							activity.startActivity(forward);
						}
					} catch (Exception e) {
						
					}
					// Removed and the sequence ended even when forwarding failed or was refused.
					// Any exception is swallowed.
					intent.removeExtra(EXTRA_INTENT);
					forceEndState();
				}
			}
		}
		
		public void dismissSplashscreen() {
			// The view is set to GONE first, and the fade then plays on it.
			if (activity != null && ((GOHomeActivity) activity).getSplashscreenView() != null) {
				Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
				((GOHomeActivity) activity).getSplashscreenView().setVisibility(View.GONE);
				((GOHomeActivity) activity).getSplashscreenView().startAnimation(fadeOut);
			}
		}
		
		/** If true, fade out animates, else only "setVisibility(View.GONE)" is used. */
		public void dismissPub(boolean animate) {
			// Dismissing the pub immediately.
			if (activity != null && ((GOHomeActivity) activity).getPubView() != null) {
				((GOHomeActivity) activity).getPubView().setVisibility(View.GONE);
				
				// When animating, the next state runs only after the fade's duration, so the
				// following screen does not appear mid-fade.
				if (animate) {
					Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
					((GOHomeActivity) activity).getPubView().startAnimation(fadeOut);
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							processNextState();
						}
					}, fadeOut.getDuration());
				} else {
					processNextState();
				}
			}
		}
		
		public void processNextState() {
			if (activity != null) {
				// These values are re-read on every call, including the recursive ones.
				int languageCode = GOLocaleManager.from(activity).getLanguage();
				final GOPubManager pubManager = GOPubManager.from(activity);
				boolean onBoardingFinished = activity.getSharedPreferences("goevent", Context.MODE_PRIVATE).getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);
				
				switch (currentState) {
					case STATE_START:
					case 2: {
						// Pub check.
						if (!TextUtils.isEmpty("")) {
							pendingPub = pubManager.getPub(languageCode);
						}
						
						// Always moves on to pub display, whether or not a pub was fetched.
						currentState = 3;
						processNextState();
						break;
					}
					// Only inflates the splash. The sequence advances when splashDismissTask sets
					// state 2.
					case 1: {
						// Splash screen.
						if (((GOHomeActivity) activity).getSplashscreenView() == null) {
							((GOHomeActivity) activity).inflateSplashscreenView();
						}
						
						break;
					}
					case 3: {
						// Pub display.
						if (((GOHomeActivity) activity).getPubView() == null) {
							final View view;
							
							// With no pub, the sequence goes straight to the teaser check.
							if (pendingPub != null) {
								view = ((GOHomeActivity) activity).inflatePubView();
								
								Bitmap bitmap = pendingPub.getBitmap(activity, languageCode);
								
								if (bitmap != null) {
									ImageView imageView = (ImageView) view.findViewById(R.id.pub_img);
									pubManager.onDisplayPub(pendingPub, languageCode);
									
									imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent pubIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pubManager.getClickUrl(pendingPub, languageCode)));
											// The click cancels the timeout so the pub is not
											// dismissed behind the opened page. State 4 makes the
											// next call continue with the teaser check.
											handler.removeCallbacks(pubTimeoutTask);
											currentState = 4;
											activity.startActivity(pubIntent);
										}
									});
									imageView.setImageBitmap(bitmap);
									
									// Without a tap, pubTimeoutTask dismisses the pub after the
									// configured display time.
									handler.postDelayed(pubTimeoutTask, pubManager.getDisplayTime());
								}
								
								break;
							} else {
								currentState = 4;
								processNextState();
							}
						}
						
						break;
					}
					case 4: {
						// Pub dismissed: teaser check.
						if (shouldShowTeaser(activity)) {
							// The teaser flag is stored right away with commit. State 5 then waits
							// for an outside call once the teaser returns.
							activity.startActivityForResult(GOTeaserUtils.getTeaserIntent(activity, false), TEASER_REQUEST_CODE);
							activity.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getTeaserKey(), true).commit();
							currentState = 5;
						} else {
							currentState = 6;
							processNextState();
						}
						break;
					}
					case 5: {
						// Teaser dismissed.
						currentState = 6;
						processNextState();
						break;
					}
					case 6: {
						// On-boarding.
						currentState = STATE_DONE;
						
						if(OnBoardingHelper.isOnBoardingNeeded(activity) && OnBoardingConfig.isEnabled() && !onBoardingFinished) {
							((GOHomeActivity) activity).inflateOnBoardingView();
						}
						else {
							// When on-boarding is enabled but not needed, it is marked finished so
							// STATE_DONE can notify the activity.
							if(OnBoardingConfig.isEnabled() && !OnBoardingHelper.isOnBoardingNeeded(activity)) {
								activity.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).apply();
							}
							processNextState();
						}
						
						break;
					}
					case STATE_DONE: {

						// Everything is done: starting the app.
						if (firstStart && (!OnBoardingConfig.isEnabled() ||
										   (OnBoardingConfig.isEnabled() && onBoardingFinished))) {
							((GOHomeActivity) activity).onAllStateProcessed();
							firstStart = false;
						}

						// Checked on every STATE_DONE pass, not only the first.
						showBatteryAlert(activity);
						
						break;
					}
					default: {
						break;
					}
				}
			}
		}

		private void showBatteryAlert(final Context context)
		{
			GOConfigManager config = GOConfigManager.from(context);
			Constants.GOSchedulePeriod period = config.getCurrentPeriod();
			if(period == Constants.GOSchedulePeriod.During){

				//Battery alert
				final GOTextManager textManager = GOTextManager.from(context);
				// Boolean.valueOf is true only for "true", ignoring case. Any other text, or null,
				// disables the alert.
				final Boolean deezerActivated = Boolean.valueOf(textManager.getString(502103));
				if(deezerActivated) {
					//If the popup must be displayed to the user
					long lastAlertDate = context.getSharedPreferences("goevent", Context.MODE_PRIVATE).getLong(GOUtils.getDeezerLastAlertDate(), -1);
					//We get the interval in seconds and convert it to milliseconds
					long intervalInMs = Long.parseLong(textManager.getString(502210))*1000;

					GregorianCalendar cal = new GregorianCalendar();
					long currentTime = cal.getTimeInMillis();

					//If there was never an alert or the interval since last alert is > intervalInMs, we do display the alert
					if(lastAlertDate == -1 || (currentTime - lastAlertDate) > intervalInMs) {
						//We need to get the status of the battery

						IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
						// Passing a null receiver returns the sticky battery intent without
						// registering anything.
						Intent batteryStatus = context.registerReceiver(null, ifilter);
						int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						// An unknown status counts as charging, so no alert is shown in that case.
						boolean isCharging = status == BatteryManager.BATTERY_STATUS_UNKNOWN ||
								status == BatteryManager.BATTERY_STATUS_CHARGING ||
								status == BatteryManager.BATTERY_STATUS_FULL;

						if (!isCharging) {
							//if we're not charging, we check the battery level of the phone
							int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
							// The level is scaled to a percentage, e.g. level 30 with scale 200
							// gives 15.
							final int batteryPct = Math.round((float) level / scale * 100.0F);

							//if the battery level is at or below the configured threshold
							if (batteryPct <= Integer.parseInt(textManager.getString(502211))) {

								// 1. Instantiate an AlertDialog.Builder with its constructor
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								// 2. Chain together various setter methods to set the dialog characteristics
								builder.setMessage(textManager.getString(502334))
										.setTitle(textManager.getString(502333))
										.setNegativeButton(textManager.getString(502335), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// User cancelled the dialog
											}
										})
										.setPositiveButton(textManager.getString(502336), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Bundle extras = new Bundle();

												// The page index falls back in this order: 502205
												// with a completed form, 502204 with only a valid
												// session, otherwise 502203.
												String deezerUrlIndex = textManager.getString(502203);
												SharedPreferences prefs = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
												boolean hasDeezerAccount = prefs.getBoolean(GOUtils.getDeezerFormCompleted(), false);
												if (hasDeezerAccount) {
													//We have a deezer account
													deezerUrlIndex = textManager.getString(502205);
												}
												else
												{
													//We may have a user but no deezerForm completed
													if(GOUserSession.from(context).getGCDeezer() != null && GOUserSession.from(context).getGCDeezer().isSessionValid()){
														//We have a user, but it lacks the Form
														deezerUrlIndex = textManager.getString(502204);
													}
												}

												// The chosen text must be an integer or parseInt
												// throws.
												extras.putInt("com.allevan.android.goevent.extra.ID", Integer.parseInt(deezerUrlIndex));
												extras.putBoolean("com.allevan.android.goevent.extra.FORCE_OWN_CLIENT", true);

												Intent intent = FeatureHelper.createModalFragmentActivity(context, DeezerHtmlFragment.class, extras);


												GOMetricsManager.from(context).sendEvent("partner", "deezer", "/popupbatteryclicked", (long) batteryPct);
												context.startActivity(intent);
											}
										});
								// 3. Get the AlertDialog from create()
								//We're displaying it, we have to register it
								GOMetricsManager.from(context).sendEvent("partner", "deezer", "/popupbatterydisplayed", (long) batteryPct);
								AlertDialog dialog = builder.create();
								dialog.show();
								// The time is stored only when the dialog is actually shown, so
								// the interval counts from the last display.
								context.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putLong(GOUtils.getDeezerLastAlertDate(), currentTime).commit();
							}
						}
					}
				}

			}
		}

		private boolean shouldShowTeaser(Context context) {
			return false;
		}

		/** Forces the "STATE_DONE" state. */
		public void forceEndState() {
			currentState = STATE_DONE;
		}

		/** Recovers what needs to be recovered, from the "savedInstanceState" parameter. Optional. */
		public void restoreState(Bundle savedInstanceState) {
			// Without a saved bundle, the sequence starts over at STATE_START.
			currentState = (savedInstanceState != null ? savedInstanceState.getInt(GOUtils.getStartingStateKey(), STATE_START) : STATE_START);
	        
	        // The forwarded intent was already consumed before the save, so it is removed again to
	        // keep it from being forwarded twice. activity must be set before this call.
	        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_KEY_FORGET_EXTRA_INTENT, false)) {
	        	activity.getIntent().removeExtra(EXTRA_INTENT);
	        }
		}

		/** Saves what needs to be saved in the "out" parameter. Must be called from your activity's onSaveInstance. */
		public void saveState(Bundle out) {
			out.putInt(GOUtils.getStartingStateKey(), currentState);
			// activity must be set before this call.
			out.putBoolean(STATE_KEY_FORGET_EXTRA_INTENT, !activity.getIntent().hasExtra(EXTRA_INTENT));
		}

		// Constants --------------------------------------------------------------------------------------------------
		
		public static final int STATE_START = 0;
		/**
		 * The last step. forceEndState jumps straight here.
		 */
		public static final int STATE_DONE = 7;
	}
}
