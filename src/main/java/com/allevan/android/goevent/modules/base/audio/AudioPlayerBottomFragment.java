/*
 * Shows a bottom-bar audio player with the current track's title and artist and a play, pause or
 * stop button ringed by a progress circle. It also opens the full player on a tap or an upward
 * fling, and swaps the track info for a promotion text while the stored Deezer status is not 2.
 * onCreateView builds and styles the views and registers a receiver for Deezer status broadcasts.
 * onOpen connects to the player's broadcasts, which then drive updateCurrentTrackZone and
 * updateProgress. The flip cycle's state is in flipTimer and isShowingPromotion, which are shared
 * between the UI thread and the timer thread. Each flip's animation end schedules the next flip
 * until stopFlipping clears the timer.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.view.animation.SimpleAnimationListener;
import com.allevan.android.goevent.gcframework.widget.GCPopup;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Touches on the root view and on the handle go through one gesture detector, which only reacts to
 * upward flings; plain taps on the root view go to openPlayerListener.
 */
public class AudioPlayerBottomFragment extends AbstractAudioPlayerFragment implements View.OnTouchListener, GCPopup.GCPopupListener {

	/**
	 * The two zones that flipZones swaps: the promotion text slides in over the place the track
	 * info leaves, and back.
	 */
	private TextView promotionText;
	private View trackInfosZone;

	/**
	 * Non-null while a flip cycle runs. maybeStartFlipping starts a cycle only when this is null,
	 * and a flip that ends after it is nulled schedules nothing more.
	 */
	private Timer flipTimer;

	/**
	 * Read from the "radio_url" config key; it is the stream that startPlayback plays and
	 * openPlayer passes when no track is loaded.
	 */
	private String radioUrl;
	private GOAudioConstants.AudioType audioType;

	/**
	 * True while the promotion text is the zone in view. It picks each flip's animation direction,
	 * and it makes a tap start the Deezer login instead of opening the player.
	 */
	private boolean isShowingPromotion;
	private BroadcastReceiver deezerStatusReceiver;

	/**
	 * Set by refreshOnAttach and consumed once in onActivityCreated, so an open requested before
	 * the activity exists runs when it does.
	 */
	private boolean needsRefresh = false;

	private GestureDetector gestureDetector;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the login callbacks post
	 * their work through it.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A tap anywhere on the bar outside the button and logo goes to openPlayer.
		view.setOnClickListener(openPlayerListener);

		((TextView) view.findViewById(R.id.audioplayer_current_track_zone_loading)).setText(GOTextManager.from(getActivity()).getString(110));
		AudioPlayerButton button = (AudioPlayerButton) view.findViewById(R.id.audioplayer_current_track_zone_player_button);
		button.setPlayDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_play", "white"));
		button.setPauseDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_pause", "white"));
		button.setStopDrawable(new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_stop", "white"));
		button.getProgressCircle().setBackgroundPaintColor(GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_totalTime"));
		button.getProgressCircle().setProgressPaintColor(GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_elapsedTime"));
		button.setOnClickListener(playButtonListener);

		((TextView) view.findViewById(R.id.audioplayer_bottom_empty_text)).setText(GOTextManager.from(getActivity()).getString(502300));
		// Starts in the empty state, with the empty text shown and the title and subtitle hidden
		// until a current track is known.
		updateEmptyState(view, true);

		ImageView handle = (ImageView) view.findViewById(R.id.handle);
		handle.setImageResource(R.drawable.deezer_radio_widget_handle);
		// The handle shares onTouch with the root view, so a fling that starts on it also opens
		// the player.
		handle.setOnTouchListener(this);

		ImageView deezerLogo = (ImageView) view.findViewById(R.id.audioplayer_current_track_zone_image);
		deezerLogo.setImageDrawable(new AutoColorDrawable(getContext(), "deezer_logo_radio_player"));
		deezerLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = GOApps.getIntentForDeezerAppOrPlayStore(getContext(), "from_widget_logo");
				startActivity(intent);
			}
		});

		promotionText = (TextView) view.findViewById(R.id.audioplayer_promotion_text);
		promotionText.setText(GOTextManager.from(getContext()).getString(502308));

		trackInfosZone = view.findViewById(R.id.audioplayer_current_track_zone_track_infos);

		gestureDetector = new GestureDetector(getActivity(), new FlingGestureListener());

		view.setOnTouchListener(this);

		radioUrl = GOConfigManager.from(getActivity()).getString("radio_url");
		audioType = GOAudioConstants.AudioType.AudioTypeDeezerLive;

		// Height 0 with weight 1 lets the track zone take the parent LinearLayout's remaining
		// space; the cast requires LinearLayout params.
		mCurrentTrackZone.getLayoutParams().height = 0;
		((LinearLayout.LayoutParams) mCurrentTrackZone.getLayoutParams()).weight = 1;

		// A disconnect broadcast starts the flip cycle if it is not running. A connect broadcast
		// stops it only if the stored status is already 2; otherwise the cycle keeps running.
		deezerStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.allevan.android.goevent.goframework.audio.deezer.action.DEEZER_CHANGE_STATUS".equals(intent.getAction())) {
					boolean isConnected = intent.getBooleanExtra("com.allevan.android.goevent.goframework.audio.deezer.DEEZER_CONNECT_STATUS", false);
					if (!isConnected) {
						maybeStartFlipping();
					} else {
						SharedPreferences statuspref = getContext().getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE);
						int connectionStatus = statuspref.getInt("status", 0);
						if (connectionStatus == 2) {
							stopFlipping();
						}
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allevan.android.goevent.goframework.audio.deezer.action.DEEZER_CHANGE_STATUS");
		// An incoming intent matches only if each of its categories is one of these two.
		intentFilter.addCategory(getActivity().getPackageName());
		intentFilter.addCategory("com.allevan.android.goevent.goframework.audio.deezer.category.DEEZER_STATUS");

		// Registered once per view and unregistered in onDestroyView; the two calls must stay
		// paired, or unregistering fails.
		getActivity().registerReceiver(deezerStatusReceiver, intentFilter);

		return view;
	}

	@Override
	public void onDestroyView() {
		// The flip cycle and the status receiver belong to this view; they end with it.
		if (flipTimer != null) {
			flipTimer.cancel();
		}
		flipTimer = null;
		getActivity().unregisterReceiver(deezerStatusReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Disconnects here as well as in onClose, so the player receiver is released even if the
		// fragment is destroyed while open.
		disconnect(getPlayerReceiver());
		super.onDestroy();
	}

	/**
	 * empty true shows only the empty text; false shows only the title and subtitle.
	 */
	private void updateEmptyState(View view, boolean empty) {
		view.findViewById(R.id.audioplayer_bottom_empty_text).setVisibility(empty ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.audioplayer_current_track_zone_title).setVisibility(empty ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.audioplayer_current_track_zone_subtitle).setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Plays the live radio: the track and the arguments both carry radioUrl and audioType, and the
	 * URL is also the track's share URL.
	 */
	private void startPlayback() {
		Bundle args = new Bundle();
		args.putString("com.allevan.android.goevent.args.AUDIO_URL", radioUrl);
		args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", audioType);
		GOAudioTrackItem track = new GOAudioTrackItem(audioType, radioUrl);
		track.setShareURL(radioUrl);

		mAudioManager.playItem(track, args);
	}

	/**
	 * For callers that open the bar before its activity exists; the open is deferred to
	 * onActivityCreated.
	 */
	public void refreshOnAttach() {
		needsRefresh = true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (needsRefresh) {
			onOpen();
			needsRefresh = false;
		}
	}

	@Override
	public void onOpen() {
		connect(getPlayerReceiver(), true, true);
		// No broadcast triggered this refresh, so it passes session -1 and an empty extra, and the
		// UI is drawn from the manager's current status.
		updateCurrentTrackZone(mAudioManager.getPlayerStatus(), -1, Bundle.EMPTY);
		
		onFragmentActive();
	}

	@Override
	public void onClose() {
		disconnect(getPlayerReceiver());
		
		onFragmentInactive();
	}

	@Override
	protected int getCurrentTrackZoneLayoutId() {
		return R.layout.audioplayer_bottom;
	}

	@Override
	protected int getTracksZoneLayoutId() {
		return -1;
	}

	@Override
	protected int getStreamingServiceButtonLayoutId() {
		return -1;
	}

	@Override
	protected void updateCurrentTrackZone(int status, int sessionId, Bundle extra) {
		// Player broadcasts can arrive after the fragment is detached or before its view exists;
		// with either missing there is nothing to update.
		if (getActivity() == null || getView() == null) {
			return;
		}

		// Find views
		AudioPlayerButton playerButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);

		// Retrieve current track object
		GOAudioTrackItem currentTrack = mAudioManager.getCurrentTrack();

		// Status 1 shows Pause or Stop, depending on whether the manager handles pause, and starts
		// flipping. Status 2 shows loading. Status 3 shows an error toast and stops flipping, then
		// continues into status 0, which shows Play. Any other status leaves the button as it is.
		switch (status) {

			case 1:
				if (mAudioManager.isHandlingPause()) {
					playerButton.setState(AudioPlayerButton.State.Pause);
				} else {
					playerButton.setState(AudioPlayerButton.State.Stop);
				}
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);

				maybeStartFlipping();
				break;

			case 2:
				playerButton.setState(AudioPlayerButton.State.Loading);
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.GONE);

				break;

			case 3:
				if (getActivity() != null) {
					GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity()).getString(101105), "ERROR_DEFAULT");
				}
				stopFlipping();
				// falls through to show the play state
			case 0:
				playerButton.setState(AudioPlayerButton.State.Play);
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);

				break;
			default:
				break;
			}

		// Display current track infos
		if (currentTrack != null) {
			((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_title)).setText(currentTrack.getTrackName());
			((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setText(currentTrack.getArtistName());
			// Inside this branch the track is non-null, so this shows the title and subtitle and
			// hides the empty text.
			updateEmptyState(getView(), currentTrack == null);
		} else {
			updateEmptyState(getView(), true);
		}
	}

	@Override
	protected void updateProgress(int status, int sessionId, Bundle extra) {
		if (getActivity() == null || getView() == null) {
			return;
		}

		AudioPlayerButton playerButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);
		GOAudioTrackItem currentTrack = mAudioManager.getCurrentTrack();

		if (currentTrack != null) {
			// Progress percent is the elapsed time times 100 over the track duration. For example,
			// 45 and 180 give 25. A duration of 0 or less leaves the circle unchanged, which also
			// avoids dividing by zero.
			int currentTime = extra.getInt("com.allevan.android.goevent.gcframework.audio.PROGRESS", 0);
			long totalTime = currentTrack.getTrackDurationAsLong();
			if (totalTime > 0) {
				playerButton.setProgress((int) (currentTime * 100 / totalTime));
			}
		}
	}

	@Override
	protected void updateTracksZone(int status, int sessionId, Bundle extra) {
		//nothing
	}

	@Override
	public String getMetricsViewName() {
		return "/media/player/popup";
	}

	@Override
	public boolean isFull() {
		return false;
	}

	private View.OnClickListener playButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With status 0 and no current track there is nothing to toggle, so a tap starts the
			// live radio; any other state toggles play and stop.
			if (mAudioManager.getPlayerStatus() == 0 && mAudioManager.getCurrentTrack() == null) {
				startPlayback();
			} else {
				mAudioManager.togglePlayStop();
			}
		}
	};

	private View.OnClickListener openPlayerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openPlayer();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning false leaves the event unconsumed, so click listeners on the same views still
		// fire.
		return false;
	}

	private void openPlayer() {

		Bundle args = new Bundle();
		// While the promotion is showing, a tap starts the Deezer login, with the bar's own Deezer
		// type, instead of opening the player.
		if (isShowingPromotion) {
			GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/clic/player/login", null);
			// The Deezer connect listener is built for the bar's Deezer type and clicked at once.
			// Its callbacks are posted through handler so the toast and preference write run on
			// that handler's thread.
			AudioUtils.getStreamingServiceListener(getActivity(), audioType, new AudioServiceConnectionListener() {
				public void onError() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Context context = getContext();
							GCToastUtils.showShortToast(context, GOTextManager.from(context).getString(50701), "ERROR_DEFAULT");
						}
					});
				}

				public void onComplete(final Bundle reponseValues) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// After a successful login the manager is released, and the returned
							// status is stored under "status", the key that the flip cycle and the
							// status receiver read.
							mAudioManager.release(getActivity());
							SharedPreferences statuspref = getContext().getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE);
							statuspref.edit().putInt("status", reponseValues.getInt("status")).commit();
						}
					});

				}
			}).onClick(getView());
			return;
		}

		Intent intent;
		Class fullPlayerClass = AudioPlayerFullFragment.class;

		// With no track, the full player gets the bar's type and URL and is not playing. With a
		// track but no background args, it gets that track's type and extra URL. With background
		// args, only PLAYING true is passed.
		if (mAudioManager.getCurrentTrack() == null) {
			args.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
			args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", audioType);
			args.putString("com.allevan.android.goevent.args.AUDIO_URL", radioUrl);
		} else {
			if (GOAudioManager.getBackgroundArgs() == null) {
				GOAudioTrackItem track = mAudioManager.getCurrentTrack();
				args.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", track.getAudioType());
				args.putString("com.allevan.android.goevent.args.AUDIO_URL", track.getExtraURL());
			} else {
				args.putBoolean("com.allevan.android.goevent.args.PLAYING", true);
			}
		}

		intent = FeatureHelper.createModalFragmentActivity(getActivity(), GOBlurModalOneFragmentActivity.class, fullPlayerClass, args);
		intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
		startActivity(intent);
		GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/clic/widget/display_player", null);
	}

	/**
	 * Opens the player on an upward fling that is more vertical than horizontal. Screen y grows
	 * downward, so velocityY -800 with velocityX 200 opens it, and velocityY 800 does not.
	 */
	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityY) > Math.abs(velocityX) && velocityY < 0) {
				openPlayer();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Starts a cycle only when none runs and the stored status is not 2; an unset status reads as
	 * 0 and starts it. The first flip happens at once, with no delay.
	 */
	void maybeStartFlipping() {
		if (flipTimer == null) {
			SharedPreferences statuspref = getContext().getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE);
			int connectionStatus = statuspref.getInt("status", 0);
			if (connectionStatus != 2) {
				flipTimer = new Timer();
				flipZones();
			}
		}
	}

	/**
	 * If the promotion is in view, one more flip brings the track info back; otherwise pending
	 * animations are cleared. The promotion is then hidden and the timer cancelled and nulled, so
	 * a flip still in progress schedules nothing.
	 */
	void stopFlipping() {
		if (isShowingPromotion) {
			flipZones();
		} else {
			trackInfosZone.clearAnimation();
			promotionText.clearAnimation();
		}
		promotionText.setVisibility(View.INVISIBLE);
		if (flipTimer != null) {
			flipTimer.cancel();
			flipTimer.purge();
		}
		flipTimer = null;
	}

	void flipZones() {
		// Runs on the UI thread because flips are also started from the timer thread.
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // After stopFlipping the promotion is INVISIBLE, so it is made visible before it
                // animates in again.
                if (promotionText.getVisibility() == View.INVISIBLE) {
                    promotionText.setVisibility(View.VISIBLE);
                }

                // With the track info in view, the track info pushes out to the left while the
                // promotion pushes in from the right; with the promotion in view, the two
                // directions reverse. setFillAfter keeps each zone where its animation ends.
                Animation push = AnimationUtils.loadAnimation(getContext(), isShowingPromotion ? R.anim.push_in_from_left : R.anim.push_out_to_left);
                push.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                push.setFillAfter(true);
                trackInfosZone.startAnimation(push);

                Animation push2 = AnimationUtils.loadAnimation(getContext(), isShowingPromotion ? R.anim.push_out_to_right : R.anim.push_in_from_right);
                push2.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                        // The flag flips when the promotion animation starts, so any reader during
                        // the animation already sees the new zone as shown.
                        isShowingPromotion = !isShowingPromotion;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        SharedPreferences statuspref = getContext().getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE);
                        int connectionStatus = statuspref.getInt("status", 0);
                        // When the status is 2, flipping ends once the track info is back in view.
                        // Otherwise, unless flipping was stopped, the next flip is scheduled 6000 ms
                        // later, so the visible zone changes every 6 seconds.
                        if (connectionStatus == 2 && !isShowingPromotion) {
                            stopFlipping();
                        } else if (flipTimer != null) {
                            // Each flip schedules only the next one, 6000 ms after its animation
                            // ends.
                            flipTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    flipZones();
                                }
                            }, 6000);
                        }
                    }
                });
                push2.setFillAfter(true);
                promotionText.startAnimation(push2);
            }
        });
	}
}
