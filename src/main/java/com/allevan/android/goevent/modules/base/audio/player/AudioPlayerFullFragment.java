/*
 * Hosts the full-screen audio player for one audio source, such as a radio stream, a custom or
 * Deezer playlist, a SoundCloud or Spotify source, chosen by the audio type and URL in the
 * fragment arguments. onCreate reads those arguments, onCreateView styles the player, share,
 * favorites and streaming-service controls, and onStart either starts the single item directly or
 * leaves loading to the base class when a syncing intent exists. Loaded tracks arrive in
 * onShowData, which fills the list adapter and starts playback from the first track. Player
 * broadcasts then drive updateCurrentTrackZone, updateTracksZone and updateProgress, each of which
 * reacts only when the current track's session id matches this fragment's sessionId. Deezer
 * favorites, Deezer login and Spotify login each run through callbacks that post back to the UI
 * and may force a reload.
 */
package com.allevan.android.goevent.modules.base.audio.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.DeezerRequestFactory;
import com.deezer.sdk.network.request.event.RequestListener;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotifyListener;
import com.allevan.android.goevent.goframework.facebook.FacebookShareFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.audio.DeezerAppDialogBuilder;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerServiceOnConnectListener;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AudioPlayerFullFragment extends AbstractAudioPlayerFragment implements View.OnTouchListener,AudioServiceConnectionListener
{
	private	  static	final String TAG = AudioPlayerFullFragment.class.getSimpleName();

	/**
	 * Built fresh in onShowData each time tracks arrive; stays null for radio types, so
	 * updateTracksZone does nothing for them.
	 */
	private TrackAdapter							adapter;
	/**
	 * Tracks from the last sync result; also used by the update guards to tell whether a required
	 * sync has delivered anything yet.
	 */
	private ArrayList<GOAudioTrackItem> 			trackItems;
	private GestureDetector							gestureDetector;
    /**
     * Decides almost every layout, label and listener choice below; getCurrentTrackZoneLayoutId
     * and getTracksZoneLayoutId switch on it directly.
     */
    private GOAudioConstants.AudioType				audioType; // those are our custom audio types: radio url, playlist url etc.
    /**
     * Created when the fragment is constructed, so posted runnables run on the thread that built
     * it; service callbacks use it to touch views from there.
     */
    private Handler 								handler = new Handler();
    /**
     * Set by the login-completion callbacks so that the next onShowData restarts playback even
     * when the session id already matches; cleared once it has done so.
     */
    private	boolean									forceReload = false;
    /**
     * Kept across recreation through onSaveInstanceState so the Spotify login screen is opened at
     * most once per fragment life in isOutdated.
     */
    private boolean                                 presentedSpotifyLogin = false;
    /**
     * Derived from audioUrl in onCreate; comparing it with the current track's session id is how
     * every update method decides whether the player is playing this fragment's source.
     */
    private int                                     sessionId;
    /**
     * When present, passed into the syncing intent, and it also turns off the whole-playlist share
     * path, which requires it to be null.
     */
    private ArrayList<Track>						deezerTracks;
    private String 									audioUrl;

	/**
	 * Tracks the Deezer library permission request: Unknown at start and after an error, Asked
	 * while a request is out, Allowed after onComplete; addMixToFavorites only calls the API when
	 * Allowed.
	 */
	private PermissionsState permissionsState;
    /**
     * Assigned only when a streaming-service image exists; showContentAfterLogin and
     * notifyConnectionFailed forward to it and do nothing while it is null.
     */
    private AudioServiceConnectionListener serviceConnectionListener;
	private enum PermissionsState
	{
		DeezerPermissionsStateUnknown,
		DeezerPermissionsStateAsked,
		DeezerPermissionsStateAllowed,
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            // Restored before anything else so isOutdated does not reopen the Spotify login after
            // a configuration change.
            presentedSpotifyLogin = savedInstanceState.getBoolean("didPresentSpotifyLogin", false);
        }

    	if (getArguments() == null)
    	{
    		// Arguments are mandatory: the URL, type and optional Deezer tracks are all read from
    		// them below.
    		throw new IllegalArgumentException("No Argument for this Fragment: that's impossible... setArguments() - see source for required fields");
    	}

    	// When the player is already running in the background, its stored arguments are merged
    	// over the given ones, so the keys read below come from the playing session where both
    	// define them.
    	if (getArguments().getBoolean("com.allevan.android.goevent.args.PLAYING", false)) {
    		Bundle argsBackground = GOAudioManager.getBackgroundArgs();
    		if (argsBackground != null)
    			getArguments().putAll(argsBackground);
    	}

    	audioUrl = getArguments().getString("com.allevan.android.goevent.args.AUDIO_URL");
		deezerTracks = getArguments().getParcelableArrayList("com.allevan.android.goevent.args.DEEZER_TRACKS");
    	// The session id comes from the URL alone, so two fragments opened on the same URL
    	// recognise the same playing session.
    	sessionId = GOAudioUtils.getSessionID(audioUrl);

    	audioType = (GOAudioConstants.AudioType)getArguments().getSerializable("com.allevan.android.goevent.args.AUDIO_TYPE");
		// Each new fragment starts without Deezer permission and asks again on the first favorites
		// tap.
		permissionsState = PermissionsState.DeezerPermissionsStateUnknown;
    	super.onCreate(savedInstanceState);
    	// The detector is fed by onTouch on the root view; FlingListener closes the activity on a
    	// downward fling.
    	gestureDetector = new GestureDetector(getActivity(), new FlingListener());
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = null;
		// With neither a type nor a URL there is nothing to play, so the host activity is closed
		// and no view is returned.
		if (audioType == null && audioUrl == null) { getActivity().finish(); return view; }

		final GOTextManager textManager = GOTextManager.from(getContext());

        view = super.onCreateView(inflater, container, savedInstanceState);

        view.setOnTouchListener(this);

        // A positive id means this type has a track list, so the list view exists and its
        // separator can be coloured.
        if (getTracksZoneLayoutId() > 0)
		{
			GOColorManager.from(getContext()).setListSeparatorColor((ListView) view.findViewById(android.R.id.list), "audioPlayer_artistAndTrack_text");
		}

        AudioPlayerButton playerButton = (AudioPlayerButton) view.findViewById(R.id.audioplayer_current_track_zone_player_button);

        playerButton.setPlayDrawable(
			new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_play", "white")
		);

        playerButton.setPauseDrawable(
			new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_pause","white")
        );

        playerButton.setStopDrawable(
			new AutoColorDrawableAutoPressed(getContext(), "audioplayer_button_stop","white")
        );

        playerButton.getProgressCircle().setBackgroundPaintColor(
			GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_totalTime")
        );

        playerButton.getProgressCircle().setProgressPaintColor(
			GOColorManager.from(getContext()).getColor("audioPlayerWidgetFull_radialCounter_elapsedTime")
        );

        playerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // A single button toggles playback; its drawn state (play, pause, stop, loading)
                // is set later from player status in updateCurrentTrackZone and showLoadingState.
                mAudioManager.togglePlayStop();
            }
        });

        TextView textLoading = (TextView) view
                .findViewById(R.id.audioplayer_current_track_zone_loading);

        textLoading.setText(textManager.getString(110));

        textLoading.setTextColor(GOColorManager.from(getContext()).getColor
			("audioPlayerFull_trackInfo_text"));

        // Radio types get a favorites button; its label is set and it is made visible only for
        // Deezer live radio.
        if (audioType.isRadio()) {
            Button addToFavoritesButton = (Button)view.findViewById(R.id.audioplayer_current_track_zone_action_bar_add_favorite);

            addToFavoritesButton.setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerFull_trackInfo_text"));
            addToFavoritesButton.setTextColor(
                    GOColorManager.from(getContext()).getColorStateList("white", "white_33", "white_33")
            );

            addToFavoritesButton.setCompoundDrawablesWithIntrinsicBounds(
                    GOImageManager.from(getContext()).getDesignColoredDrawable("deezer_like", "black_75", "white", "black_75", PorterDuff.Mode.SRC_ATOP),
                    null,null,null
            );

            if (audioType.isRadio() && audioType == GOAudioConstants.AudioType.AudioTypeDeezerLive) {
                addToFavoritesButton.setText(textManager.getString(502329));
                addToFavoritesButton.setVisibility(View.VISIBLE);
            }

            GCViewUtils.setBackground(addToFavoritesButton, GOImageManager.from(getContext()).getStateListDrawable("transparent", "transparent"));

            addToFavoritesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    GOAudioTrackItem trackItem = mAudioManager.getCurrentTrack();
                    if (trackItem == null) {
                        return;
                    }

                    // Only live items can be added to favorites; taps while a regular track is
                    // current are ignored.
                    if (trackItem.isLiveItem()) {
                        addMixToFavorites();
                    }
                }
            });

            addToFavoritesButton.setEnabled(true);
        }

        Button shareButton = (Button)view.findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing);

        shareButton.setTextColor(GOColorManager.from(getContext()).getColor(
				"audioPlayerFull_trackInfo_text")
        );

        // The playlist share label needs a Deezer playlist type, a URL containing "playlist" and
        // no preloaded Deezer tracks; the click handler below tests the same three conditions.
        if (audioType == GOAudioConstants.AudioType.AudioTypeDeezerPlaylist &&
			deezerTracks == null &&
			audioUrl != null &&
			audioUrl.contains("playlist"))
		{
			shareButton.setText(textManager.getString(502326));
		}
		else if (audioType.isRadio())
        {
            shareButton.setText(textManager.getString(101102));
        }
        else
        {
            shareButton.setText(textManager.getString(101101));
        }

		GCViewUtils.setBackground(shareButton,
			GOImageManager.from(getContext()).getStateListDrawable("transparent",
				"transparent")
		);


        shareButton.setTextColor(
			GOColorManager.from(getContext()).getColorStateList("white", "white_33", "white_33")
        );

        shareButton.setCompoundDrawablesWithIntrinsicBounds(
			GOImageManager.from(getContext()).getDesignColoredDrawable("deezer_share",
				"black_75",
				"white",
				"black_75",
				PorterDuff.Mode.SRC_ATOP),
	            null,
	            null,
	            null
        );



        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GOAudioTrackItem trackItem = mAudioManager.getCurrentTrack();

                if (trackItem == null) return;

				// Same test as the label choice, so the button shares what its text announces;
				// this path fetches the playlist title and link asynchronously in
				// shareDeezerPlaylist.
				if (audioType == GOAudioConstants.AudioType.AudioTypeDeezerPlaylist &&
					audioUrl != null && audioUrl.contains("playlist") && deezerTracks == null)
				{
					shareDeezerPlaylist();
				}
				else
				{
					Intent sharingIntent;
					if (trackItem.isLiveItem())
					{
						// Live items share a formatted message built from text 101107 with text 1
						// as its argument, plus the share URL; other items share track name,
						// artist, URL and image.
						String message = String.format(Locale.US, textManager.getString(101107), textManager.getString(1));
						sharingIntent = FacebookShareFragment.createFacebookSharingIntent(
							getActivity(),
							message,
							null,
							null,
							trackItem.getShareURL(),
							null
						);
					}
					else
					{
						sharingIntent = FacebookShareFragment.createFacebookSharingIntent(
							getActivity(),
							trackItem.getTrackName(),
							trackItem.getArtistName(),
							null,
							trackItem.getShareURL(),
							trackItem.getImageURL()
						);
					}
					sharingIntent.putExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", true);
					startActivity(sharingIntent);

					// Metrics use getMetricsViewName(true), so shares are reported even when the
					// fragment was opened with the no-analytics argument.
					GOMetricsManager.from(getContext()).sendSocial("facebook", (trackItem.isLiveItem())? "share_radio" : "share_track", getMetricsViewName(true));

					Bundle reportingDic = new Bundle();
					reportingDic.putString("event_service", "facebook");
	                reportingDic.putString("event_type", GOMetricsManager.userMetricsShareTypeForAction((trackItem.isLiveItem())? "share_radio" : "share_track"));
	                reportingDic.putString("event_identifier", getMetricsViewName(true));
	                GOMetricsManager.from(getActivity()).sendUserEvent("share", reportingDic);

				}
            }
        });
        // Stays disabled until updateCurrentTrackZone sees status 0 or 1 for this session, and
        // showLoadingState disables it again.
        shareButton.setEnabled(false);

        // The streaming-service button exists in the layout only when a service image exists,
        // matching getStreamingServiceButtonLayoutId.
        if(AudioUtils.getStreamingServiceImage(getContext(), audioType)!=null)
        {

			final Button streamingServiceButton = (Button)view.findViewById(R.id.audioplayer_streaming_service_button);
            streamingServiceButton.setTextColor(GOColorManager.from(getContext())
				.getColorStateList(
				"audioPlayer_artistAndTrack_text", "audioPlayer_artistAndTrack_text_selected", "audioPlayer_artistAndTrack_text_selected"));
			streamingServiceButton.setCompoundDrawablesWithIntrinsicBounds(
                    AudioUtils.getStreamingServiceImage(getContext(), audioType), null, null, null
            );

			// Used after an external login completes (see showContentAfterLogin): it shows
			// loading, releases the player and forces a reload so playback restarts with the new
			// session; the button is then emptied and made non-clickable.
			this.serviceConnectionListener = new AudioServiceConnectionListener() {
                @Override
                public void onError() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GCToastUtils.showShortToast(getContext(), GOTextManager.from(getContext()).getString(50701), "ERROR_DEFAULT");
                        }
                    });
                }

                @Override
                public void onComplete(Bundle resultData) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onShowLoading(true, Bundle.EMPTY);
                            mAudioManager.release(getActivity());
                            forceReload = true;
                            reloadData();
                            streamingServiceButton.setClickable(false);
                            GCViewUtils.setBackground(streamingServiceButton, null);
                            streamingServiceButton.setText(null);
                        }
                    });
                }
            };

			boolean isServiceConnected = AudioUtils.isStreamingServiceConnected(getContext(), audioType);
			// A connected Deezer playlist only gets an "open in Deezer" action when the URL is an
			// album, playlist or top-artist URL; otherwise the button is left with no text or
			// action set here.
			if (audioType == GOAudioConstants.AudioType.AudioTypeDeezerPlaylist && isServiceConnected)
			{
				if (DeezerUtils.isAlbumUrl(audioUrl) || DeezerUtils.isPlaylistUrl(audioUrl) || DeezerUtils.isTopArtistUrl(audioUrl)) {
					streamingServiceButton.setClickable(true);
					GCViewUtils.setBackground(streamingServiceButton, GOColorManager.from(getActivity())
							.getButtonRoundedBackgroundDrawable("audioPlayerFull_streamingService_buttonBackground_normal",
									"audioPlayerFull_streamingService_buttonBackground_pressed",
									"audioPlayerFull_streamingService_buttonBackground_selected",
									null,
									0)
					);
					streamingServiceButton.setText(GOTextManager.from(getActivity()).getString(502328));
					streamingServiceButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = createStreamingServiceIntent();
							if (intent != null) {
								startActivity(intent);
							}
						}
					});
				}
			}
			else
			{
				GCViewUtils.setBackground(streamingServiceButton, GOColorManager.from(getActivity())
						.getButtonRoundedBackgroundDrawable("audioPlayerFull_streamingService_buttonBackground_normal",
								"audioPlayerFull_streamingService_buttonBackground_pressed",
								"audioPlayerFull_streamingService_buttonBackground_selected",
								null,
								0)
				);
				// An unconnected Deezer playlist gets a login action; other types get a plain link
				// that opens the Deezer app or store.
				if (audioType == GOAudioConstants.AudioType.AudioTypeDeezerPlaylist)
				{
					streamingServiceButton.setText(textManager.getString(502307));
					streamingServiceButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/clic/player/login", null);

							// The listener returned by AudioUtils is invoked at once with this
							// view, so a single tap both records the metric and starts the login
							// flow.
							AudioUtils.getStreamingServiceListener(getActivity(), audioType, new AudioServiceConnectionListener() {
								@Override
								public void onError() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											GCToastUtils.showShortToast(getContext(), GOTextManager.from(getContext()).getString(50701), "ERROR_DEFAULT");
										}
									});
								}

								@Override
								public void onComplete(final Bundle resultData) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											onShowLoading(true, Bundle.EMPTY);
											mAudioManager.release(getActivity());
											// Forcing a reload makes the next onShowData restart
											// from the first track under the newly connected
											// account, even though the session id is unchanged.
											forceReload = true;
											reloadData();
											if (DeezerUtils.isAlbumUrl(audioUrl) || DeezerUtils.isPlaylistUrl(audioUrl) || DeezerUtils.isTopArtistUrl(audioUrl)) {
												streamingServiceButton.setClickable(true);
												GCViewUtils.setBackground(streamingServiceButton, GOColorManager.from(getActivity())
														.getButtonRoundedBackgroundDrawable("audioPlayerFull_streamingService_buttonBackground_normal",
																"audioPlayerFull_streamingService_buttonBackground_pressed",
																"audioPlayerFull_streamingService_buttonBackground_selected",
																null,
																0)
												);
												streamingServiceButton.setText(GOTextManager.from(getActivity()).getString(502328));
												streamingServiceButton.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = createStreamingServiceIntent();
														if (intent != null) {
															startActivity(intent);
														}
													}
												});
											} else {
												streamingServiceButton.setClickable(false);
												streamingServiceButton.setBackgroundDrawable(null);
												streamingServiceButton.setText(null);
											}

											// After login, unless the result status is 2, the
											// Deezer app prompt is shown when the app package is
											// not installed.
											if (resultData.getInt("status") != 2 && !GOApps.isAppInstalled(getActivity(), "deezer.android.app")) {
												DeezerAppDialogBuilder.build(getActivity()).show();
											}
										}
									});
								}
							}).onClick(view);
						}
					});
				} else {
					streamingServiceButton.setText(textManager.getString(123));
					streamingServiceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = createStreamingServiceIntent();
							if (intent != null) {
								startActivity(intent);
							}
						}
					});
				}
			}
		}

        // Only the list-based types have a track list, so only they get item taps; a tap replays
        // the loaded trackItems starting at the tapped position.
        switch (audioType) {

            case AudioTypePlaylist:
            case AudioTypeDeezerPlaylist:
            case AudioTypeSoundcloud:
            case AudioTypeSpotify:
                //set click listener
                ListView listview = (ListView)view.findViewById(android.R.id.list);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
                    {
                        mAudioManager.playItems(trackItems, position, getArguments());
                    }
                });

                break;

            default:
                break;
        }

        return view;
    }

	/**
	 * Called by DeezerServiceOnConnectListener when the permission request fails; resetting to
	 * Unknown makes the next favorites tap ask again.
	 */
	@Override
	public void onError() {
    	permissionsState = PermissionsState.DeezerPermissionsStateUnknown;
	}

	/**
	 * After permission is granted the pending favorite is retried at once; the retry reaches the
	 * API only if the Deezer session is also valid.
	 */
	@Override
	public void onComplete(Bundle resultData) {
    	permissionsState = PermissionsState.DeezerPermissionsStateAllowed;
		addMixToFavorites();
	}

	/**
	 * Either requests the manage_library permission, with this fragment as the callback, or calls
	 * the Deezer add-radio API for the radio id parsed from audioUrl. The metric value 0 marks a
	 * permission request, 2 success and 1 failure, whether the failure comes from the request or
	 * from building it.
	 */
	private void addMixToFavorites()
	{
		if (!GOUserSession.from(getContext()).getGCDeezer().isSessionValid() ||
			permissionsState != PermissionsState.DeezerPermissionsStateAllowed)
		{
			permissionsState = PermissionsState.DeezerPermissionsStateAsked;
			GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/addmixtofavorites", 0L);
			// The connect listener is fired directly through onClick, using the fragment's root
			// view, instead of waiting for a real click.
			new DeezerServiceOnConnectListener(getActivity(), this, new String[]{"manage_library"}).onClick(getView());
		}
		else
		{
			try
			{
				DeezerRequest request = DeezerRequestFactory.requestCurrentUserAddRadio(DeezerUtils.getRadioId(audioUrl));
				GOUserSession.from(getActivity()).getGCDeezer().get().requestAsync(request, new RequestListener()
				{
					@Override
					public void onComplete(String response, Object pRequest)
					{
						GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/addmixtofavorites", 2L);
						Log.d("AudioPlayerFullFragment", "Deezer mix added with success to the user favorites");
						GOTextManager textManager = GOTextManager.from(getContext());
						new AlertDialog.Builder(getActivity())
								.setTitle(textManager.getString(502331))
								.setNeutralButton(textManager.getString(100), null).show();
					}

					@Override
					public void onException(Exception e, Object pRequest) {
						GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/addmixtofavorites", 1L);
						Log.e("AudioPlayerFullFragment", "Add Deezer's mix to favorites", e);
						GOTextManager textManager = GOTextManager.from(getContext());
						new AlertDialog.Builder(getActivity())
								.setTitle(textManager.getString(112))
								.setMessage(textManager.getString(502330))
								.setNeutralButton(textManager.getString(100), null).show();
					}
				});

			} catch (Exception e) {
				GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/addmixtofavorites", 1L);
				Log.e("AudioPlayerFullFragment", "Add Deezer's mix to favorites", e);

				GOTextManager textManager = GOTextManager.from(getContext());
				new AlertDialog.Builder(getActivity())
						.setTitle(textManager.getString(112))
						.setMessage(textManager.getString(502330))
						.setNeutralButton(textManager.getString(100), null).show();
			}
		}
	}

	/**
	 * Builds the intent for the streaming-service button: a deep link into the installed Deezer
	 * app, or the store/web URL from GOApps when it is not installed. Returns null when the app is
	 * installed but nothing is playing, so every caller checks for null.
	 */
	private Intent createStreamingServiceIntent()
	{
		Intent intent = null;
		if(GOApps.isAppInstalled(getActivity(), "deezer.android.app"))
		{
			if (mAudioManager.getCurrentTrack() != null)
			{
				long albumId = mAudioManager.getCurrentTrack().getAlbumId();
				String deezerUrl;
				// An album id of 0 is treated as unknown and falls back to the Deezer home link;
				// for album id 42 the link ends in album/42.
				if (albumId != 0) { deezerUrl = String.format(Locale.US, "deezer://www.deezer.com/album/%d", albumId); } else { deezerUrl = "deezer://www.deezer.com/"; }
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deezerUrl));
				GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/redirect_app/" + "from_radio" , null);
			}
		}
		else
		{
			String deezerUtmUrl = GOApps.getDeezerPlayUtmUrl(getContext());
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deezerUtmUrl));
			GOMetricsManager.from(getContext()).sendEvent("partner", "deezer", "/redirect_store/" + "from_radio", null);
		}
		return intent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A Spotify playlist whose token has expired and cannot be refreshed cannot load, so the
		// fatal error screen is shown with its own title and subtitle, while the streaming zone is
		// kept visible.
		if (!TextUtils.isEmpty(audioUrl)) { // is not empty
			if (GOSpotify.isPlaylistUrl(audioUrl)) {
				if (!GOSpotify.isTokenValid(getActivity())) {
					if (!GOSpotify.canRefreshToken(getActivity())) {
						Bundle args = new Bundle();
						args.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_TITLE", GOTextManager.from(getActivity()).getString(106303));
						args.putString("com.allevan.android.goevent.util.GCSyncService.ERROR_SUBTITLE", GOTextManager.from(getActivity()).getString(106304));
						fatalError(getActivity(), args);
						if (mStreamingZone != null) {
							mStreamingZone.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registers the player broadcast receiver; onStop disconnects the same receiver, so
		// updates only arrive while the fragment is started.
		connect(getPlayerReceiver(), true, true);


		int status = mAudioManager.getPlayerStatus();
		// -1 stands for "nothing playing", which never matches a session id from this fragment's
		// URL in practice and so triggers playback below.
		int sessionID = (mAudioManager.getCurrentTrack() == null) ? -1 : mAudioManager.getCurrentTrack().getSessionId();
		// Sources that need a sync are started later from onShowData; only direct sources (such as
		// a radio URL) are played here, as a single item built from type and URL.
		if (sessionID != this.sessionId && !requiredService() && audioType != null && audioUrl != null)
		{
			GOAudioTrackItem trackItem = new GOAudioTrackItem(audioType, audioUrl);
			trackItem.setShareURL(audioUrl);
			mAudioManager.playItem(trackItem, getArguments());
		}

		// Status and session id were read before playItem, so when playback was just started the
		// ids differ and the zone shows its loading state until the next broadcast.
		updateCurrentTrackZone(status, sessionID, Bundle.EMPTY);
		updateTracksZone(status, sessionID, Bundle.EMPTY);
	}

	@Override
	public void onStop() {
		super.onStop();
		disconnect(getPlayerReceiver());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("didPresentSpotifyLogin", presentedSpotifyLogin);
	}

	@Override
	protected Intent getSyncingIntent() {
		return AudioUtils.getSyncingIntent(getContext(), audioType, audioUrl, deezerTracks);
	}

    @Override
    protected boolean isOutdated() {
		// Only a Spotify playlist URL with an invalid token is handled here; in every other case
		// the base class decides, except that once the login screen has been shown the answer is
		// always false.
		if (presentedSpotifyLogin || TextUtils.isEmpty(audioUrl) || !GOSpotify.isPlaylistUrl(audioUrl) || GOSpotify.isTokenValid(getActivity())) {
			return presentedSpotifyLogin ? false : super.isOutdated();
		}
		// A refresh is tried first; success reveals the content, failure falls back to the login
		// screen, whose result arrives in onActivityResult.
		if (GOSpotify.canRefreshToken(getActivity())) {
			GOSpotify.refreshToken(getActivity(), new GOSpotify.TokenSwapListener() {
				@Override
				public void onSwapped() {
					showContentAfterLogin();
				}

				@Override
				public void onFailure() {
					GOSpotify.login(getActivity());
				}
			});
		} else {
			if (!presentedSpotifyLogin) {
				GOSpotify.login(getActivity());
				presentedSpotifyLogin = true;
			}
		}
		// In the Spotify token case the method reports not outdated, leaving content loading to
		// the login or refresh callbacks.
		return false;
    }

	@Override
	protected int getCurrentTrackZoneLayoutId() {
		// -1 means no current-track zone layout; it is returned for any type not listed, including
		// the unknown type.
		int resId = -1;

		switch (audioType) {

			case AudioTypePlaylist:
			case AudioTypeDeezerPlaylist:
			case AudioTypeSoundcloud:
			case AudioTypeSpotify:
				resId = R.layout.audioplayer_full_current_track_zone_little;
				break;

			case AudioTypeLive:
			case AudioTypeDeezerArtistLive:
			case AudioTypeDeezerLive:
				resId = R.layout.audioplayer_full_current_track_zone_big;
				break;

			default:
				break;
		}

		return resId;
	}

	@Override
	protected int getTracksZoneLayoutId() {
		// Only the list-based types get a tracks zone; -1 tells the caller there is none.
		int resId = -1;

		switch (audioType) {

			case AudioTypePlaylist:
			case AudioTypeDeezerPlaylist:
			case AudioTypeSoundcloud:
			case AudioTypeSpotify:
				resId = R.layout.audioplayer_tracks_zone;
				break;

			default:
				break;
		}

		return resId;
	}

	@Override
	protected int getStreamingServiceButtonLayoutId()
	{
        return AudioUtils.getStreamingServiceImage(getContext(), audioType)!=null?R.layout.audioplayer_streaming_service_button:-1;
	}

	@Override
	protected void updateCurrentTrackZone(int status, int sId, Bundle extra) {
        // Skips updates while detached, and while a required sync has not yet delivered tracks;
        // the second requiredService test repeats the first and changes nothing.
        if (getActivity() == null || getView() == null ||
				(requiredService() && (trackItems == null || trackItems.size() == 0)) &&
				requiredService())
		{
			return;
		}

		final AudioPlayerButton playerButton = (AudioPlayerButton) getView()
				.findViewById(R.id.audioplayer_current_track_zone_player_button);

		// Broadcasts about another session only switch this zone to loading, so the fragment never
		// shows another source's track.
		if (sId == this.sessionId) {

			switch (status) {

				// Status 0 shows the play icon and the track info and enables sharing.
				case 0:
					playerButton.setState(AudioPlayerButton.State.Play);
					getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
					getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);
					((Button)getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).setEnabled(true);
					break;

				case 1:
					// Status 1 shows pause when the manager can pause the source and stop
					// otherwise, because the same button resumes or stops.
					if (mAudioManager.isHandlingPause())
						playerButton.setState(AudioPlayerButton.State.Pause);
					else
						playerButton.setState(AudioPlayerButton.State.Stop);

					getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
					getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);
					((Button)getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).setEnabled(true);
					break;

				case 2:
					showLoadingState();
					break;

				// Status 3 either opens the Spotify login when the extra asks for it, or shows an
				// error toast; for direct sources it also shows the fatal error, since there is no
				// sync to retry.
				case 3:
					if (extra.getBoolean("needLoginKey", false)) {
						GOSpotify.login(getActivity());
					} else {
						if (getActivity() != null) {
							GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity()).getString(101105), "ERROR_DEFAULT");
						}
						if (!requiredService()) {
							fatalError(getActivity());
						}
					}
					break;
			}


			GOAudioTrackItem trackItem = mAudioManager.getCurrentTrack();
			if(trackItem != null)
			{
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_title)).setText(trackItem.getTrackName());
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_title)).setTextColor(GOColorManager.from(getContext()).getColor

						("audioPlayerFull_trackInfo_text"));
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setText(trackItem.getArtistName());
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setTextColor(GOColorManager.from(getContext()).getColor

						("audioPlayerFull_trackInfo_text"));
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).setText(trackItem.getTrackDuration());
				((TextView) getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).setTextColor(GOColorManager.from(getContext()).getColor

						("audioPlayerFull_trackInfo_text"));

                // The default artist image matches the zone size: live types use the big zone,
                // list types the little one.
                if (getCurrentTrackZoneLayoutId() == R.layout.audioplayer_full_current_track_zone_big)
                {
	                ((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).setDefaultImageDrawable(GOImageManager.from(getContext()).getDesignDrawable("audioplayerwidget_artistpicture_defaultbig"));
                }
                else
                {
	                ((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).setDefaultImageDrawable(GOImageManager.from(getContext()).getDesignDrawable("audioplayerwidget_artistpicture_defaultsmall"));
                }
				((AsyncImageView) getView().findViewById(R.id.audioplayer_current_track_zone_image)).setUrl(trackItem.getImageURL());
				// The streaming button is relabelled with the artist name for non-Deezer-playlist
				// types; the Deezer playlist button keeps its login or open label.
				if (trackItem.getArtistName() != null && audioType != GOAudioConstants.AudioType.AudioTypeDeezerPlaylist) {
                    ((Button) getView().findViewById(R.id.audioplayer_streaming_service_button)).setText(String.format(Locale.US, GOTextManager.from(getActivity()).getString(502301), trackItem.getArtistName()));
                }
			}

		} else {
			showLoadingState();
		}
	}

	/**
	 * True when the source must be fetched by a sync service before playback, that is whenever
	 * AudioUtils returns a syncing intent for this type, URL and Deezer tracks.
	 */
	protected boolean requiredService()
	{
		return (getSyncingIntent() != null);
	}

	@Override
	protected void onShowData(boolean showData, Bundle resultData) {
		super.onShowData(showData, resultData);

		if (showData && getActivity() != null && getView() != null)
		{
			// The sync result replaces trackItems and the adapter wholesale; an empty result is
			// shown as a fatal error.
			if (resultData.containsKey("com.allevan.android.goevent.service.RESULT")) {

				trackItems = resultData
						.getParcelableArrayList("com.allevan.android.goevent.service.RESULT");
				adapter = new TrackAdapter(getActivity(),trackItems);
				ListView listView = (ListView)getView().findViewById(android.R.id.list);
				listView.setAdapter(adapter);

				if (trackItems.size() == 0) {
					fatalError(getActivity());
				} else {

					listView.setVisibility(View.VISIBLE);

					// Select current track
					int sId = (mAudioManager.getCurrentTrack() != null) ? mAudioManager.getCurrentTrack().getSessionId() : -1;
					int status = mAudioManager.getPlayerStatus();

					// Playback restarts from the first track only when the player is on another
					// session or a login asked for a reload; otherwise the running playlist
					// continues untouched.
					if (sId != this.sessionId || forceReload)
					{
						mAudioManager.playItems(trackItems, 0, getArguments()); // start playing from the first track
						forceReload = false;
					}

					// Update UI
					updateCurrentTrackZone(status, sId, Bundle.EMPTY);
					updateTracksZone(status, sId, Bundle.EMPTY);

					// scroll to the current position
					listView.setSelection(mAudioManager.getPosition());
				}
			}
		}
	}

	/**
	 * Refreshing the adapter is enough because each row reads the current item and player status
	 * in getView.
	 */
	@Override
	protected void updateTracksZone(int status, int sId, Bundle extra) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Turns the elapsed time from the broadcast extra into the percentage shown by the button's
	 * progress circle, only for this session's current track.
	 */
	@Override
	protected void updateProgress(int status, int sId, Bundle extra) {
        if (getActivity() == null || getView() == null ||
				(requiredService() && (trackItems == null || trackItems.size() == 0)) &&
						requiredService())
		{
			return;
		}

		AudioPlayerButton playerButton = (AudioPlayerButton) getView()
				.findViewById(R.id.audioplayer_current_track_zone_player_button);

		if (sId == this.sessionId) {

			GOAudioTrackItem trackItem = mAudioManager.getCurrentTrack();
			if (trackItem != null) {

				int elapsedMs = extra.getInt("com.allevan.android.goevent.gcframework.audio.PROGRESS", 0);

				long totalMs = trackItem.getTrackDurationAsLong();

				// Tracks with no known length leave the circle unchanged rather than dividing by
				// zero.
				if (totalMs > 0) {
					// The division is done in long arithmetic before the conversion, so the
					// percent is truncated: 59999 ms of 120000 ms gives 49.
					double percent = elapsedMs * 100 / totalMs;
					playerButton.setProgress((int)percent);
				}
			}
		}
	}

	@Override
	protected void onShowError(boolean showError, Bundle resultData) {
		super.onShowError(showError, resultData);

		// Any error reported by the base class closes the player through fatalError, passing the
		// result bundle on.
		if (showError && getActivity() != null) {
			fatalError(getActivity(), resultData);
		}
	}

	@Override
	protected void onShowLoading(boolean showLoading, Bundle resultData) {
		super.onShowLoading(showLoading, resultData);
		if (showLoading) {
			showLoadingState();
		}
	}

	/**
	 * Puts the zone into its loading look: loading icon and text shown, track info hidden, sharing
	 * disabled; does nothing when the view is gone.
	 */
	private void showLoadingState()
	{
        if (getView() != null)
		{
			AudioPlayerButton playerButton = (AudioPlayerButton) getView()
					.findViewById(R.id.audioplayer_current_track_zone_player_button);
			playerButton.setState(AudioPlayerButton.State.Loading);
			getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.GONE);
			((Button)getView().findViewById(R.id.audioplayer_current_track_zone_action_bar_sharing)).setEnabled(false);

		}
    }

	@Override
	public String getMetricsViewName()
	{
		return getMetricsViewName(false);
	}

	/**
	 * With force false the no-analytics argument suppresses tracking; share code passes true so
	 * shares are still reported. Playlist types map to a playlist path and live types to a radio
	 * path, each tagged with its provider.
	 */
	protected String getMetricsViewName(boolean force)
	{
        if(!force && getArguments().getBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", false))
        {
            return "NO_ANALYTICS";
        }
        else
        {
            if(audioType != null)
            {
                switch (audioType)
                {
                    case AudioTypePlaylist:
                        return String.format(Locale.US, "/media/player/playlist/%s", "custom");

                    case AudioTypeDeezerPlaylist:
                        return String.format(Locale.US, "/media/player/playlist/%s", "deezer");

                    case AudioTypeSoundcloud:
                        return String.format(Locale.US, "/media/player/playlist/%s", "soundcloud");

                    case AudioTypeSpotify:
                        return String.format(Locale.US, "/media/player/playlist/%s", "spotify");

                    case AudioTypeLive:
                        return String.format(Locale.US, "/media/player/radio/%s", "custom");

                    case AudioTypeDeezerArtistLive:
                        return String.format(Locale.US, "/media/player/radio/%s", "deezer");

                    case AudioTypeDeezerLive:
                        return String.format(Locale.US, "/media/player/radio/%s", "deezer");

                    case AudioTypeUnknown:
                    {
                        return "NO_ANALYTICS";
                    }
                }
            }
            // Reached for a null audio type, which maps to no analytics like the unknown type.
            return "NO_ANALYTICS";
        }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning true consumes every touch on the root view so the gesture detector sees the
		// full down, move and up sequence it needs to detect a fling.
		return true;
	}

	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		  @Override
		  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Only mostly vertical flings with a positive Y velocity (downward on screen)
                // close the activity: vx 200, vy 1500 closes it; vy -1500 or vx 2000 with vy 1500
                // do not.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY > 0) {
                        getActivity().finish();
                    }
                }
			return super.onFling(e1, e2, velocityX, velocityY);
		  }
	}

	/**
	 * Keeps the three accessory views of a recycled row so they are created once per cell, not on
	 * every bind.
	 */
	private static class TrackViewHolder
	{
		TextView counterView;
		ImageView playIndicator;
		TextView durationView;
	}

    private class TrackAdapter extends ArrayAdapter<GOAudioTrackItem>
    {
        public TrackAdapter(Context context, List<GOAudioTrackItem> objects)
        {
            // Resource id 0 is passed because getView builds its own cells and never inflates a
            // layout from the adapter.
            super(context,0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
	        Context context = getContext();
	        // Recycled views are always cells built below, so the cast holds for views this
	        // adapter produced.
	        GOListViewCellAccessorized itemView = (GOListViewCellAccessorized) convertView;
	        TrackViewHolder holder;

	        if (itemView == null)
            {
		        itemView = new GOListViewCellAccessorized(context);

				itemView.setTitleColor(
					GOColorManager.from(getContext()).getColorStateList("audioPlayerFull_trackInfo_text"));
				itemView.setSubtitleColor(
					GOColorManager.from(getContext()).getColorStateList("audioPlayerFull_trackInfo_text"));
				itemView.setBackgroundColor(
					GOColorManager.from(getContext()).getStateListColorDrawable("transparent",
						"audioPlayer_tracksZone_cellItem_pressedBackgroundColor",
						"audioPlayer_tracksZone_cellItem_selectedBackgroundColor"));

				itemView.setListSeparatorColor(
					GOColorManager.from(getContext()).getColor("audioPlayer_artistAndTrack_text")
				);

				holder = new TrackViewHolder();
				holder.counterView = new TextView(context, null, 0, R.style.Goevent_Widget_AudioPlayerItemView_Counter);
				itemView.setLeftAccessoryView(holder.counterView);
				holder.counterView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				holder.playIndicator = new ImageView(context);
				holder.playIndicator.setImageDrawable(
						GOImageManager.from(context).getDesignAutocoloredDrawable
								("audioplayer_trackszone_playindicator")
				);

				holder.durationView = new TextView(context);
				itemView.setRightAccessoryView(holder.durationView);
				holder.durationView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				itemView.setTag(holder);
            }
            else
            {
	            holder = (TrackViewHolder) itemView.getTag();
            }

            GOAudioTrackItem trackItem = getItem(position);

	        itemView.getTitleView();
	        itemView.setTitle(trackItem.getTrackName());
	        itemView.setSubtitle(trackItem.getArtistName());
	        holder.durationView.setText(trackItem.getTrackDuration());

			// The current item is drawn bold and active; while status is 1 or 2 its number is
			// swapped for the play indicator, otherwise its 1-based number is shown (position 0
			// shows "1").
			if (mAudioManager.isCurrentItem(trackItem))
			{
				int playerStatus = mAudioManager.getPlayerStatus();

				setBoldActiveColor(itemView.getTitleView());
				setActiveColor(itemView.getSubtitle());
				setActiveColor(holder.durationView);

				// playing or preparing
				if (playerStatus == 1 ||
					playerStatus == 2)
				{
					itemView.setLeftAccessoryView(holder.playIndicator);
				}
				else
				{
					holder.counterView.setText(Integer.toString(position +1));
					setActiveColor(holder.counterView);
					itemView.setLeftAccessoryView(holder.counterView);
				}
			}
			else
			{
				setDisabledColor(itemView.getTitleView());
				// The typeface is reset because a recycled cell may still be bold from showing the
				// current item.
				itemView.getTitleView().setTypeface(null, Typeface.NORMAL);
				setDisabledColor(itemView.getSubtitle());
				setDisabledColor(holder.durationView);

				holder.counterView.setText(Integer.toString(position +1));
				setDisabledColor(holder.counterView);
				itemView.setLeftAccessoryView(holder.counterView);
	        }


	        return itemView;
        }

		/**
		 * Colours a row label in the inactive colour, while still using the selected colour for
		 * pressed and selected states.
		 */
		private void setDisabledColor(TextView textView)
		{
            textView.setTextColor(GOColorManager.from(getContext()).
					getColorStateList("audioPlayer_artistAndTrack_text_disabled",
						"audioPlayer_artistAndTrack_text_selected",
						"audioPlayer_artistAndTrack_text_selected"));
		}

		private void setActiveColor(TextView textView)
		{
			textView.setTextColor(GOColorManager.from(getContext()).
	            getColorStateList("audioPlayer_artistAndTrack_text",
		            "audioPlayer_artistAndTrack_text_selected",
		            "audioPlayer_artistAndTrack_text_selected"));
		}

		private void setBoldActiveColor(TextView textView)
		{
			setActiveColor(textView);
			textView.setTypeface(null, Typeface.BOLD);

		}
    }

	@Override
	public boolean isFull() {
		return true;
	}

	/**
	 * Fetches the Deezer playlist named by audioUrl and shares its title and link once the
	 * response arrives; an empty response, a request exception or a JSON error ends silently
	 * without sharing.
	 */
	private void shareDeezerPlaylist()
	{
		DeezerRequest request = DeezerRequestFactory.requestPlaylist(DeezerUtils.getPlaylistId(audioUrl));
		GOUserSession.from(getActivity()).getGCDeezer().get().requestAsync(request, new RequestListener() {
			@Override
			public void onException(Exception pException, Object pRequestId) {
				// nothing needed
			}

			@Override
			public void onComplete(String response, Object pRequestId) {

				if (response == null || TextUtils.isEmpty(response)) {
					return;
				}

				Intent sharingIntent = null;
				try {
					JSONObject data = new JSONObject(response);

					sharingIntent = FacebookShareFragment.createFacebookSharingIntent(getActivity(), data.getString("title"), null, null, data.getString("link"), null);

				} catch (Exception e) {
					return;
				}

				sharingIntent.putExtra("com.allevan.android.goevent.gcframework.extra.PRESENT_AS_MODAL", true);
				startActivity(sharingIntent);
				// The social metric uses the playlist view path as its action, while the user
				// event still reports the track share type.
				GOMetricsManager.from(getContext()).sendSocial(
						"facebook",
						String.format("/media/player/playlist/%s", "deezer"),
						getMetricsViewName(true)
				);

				Bundle reportingDic = new Bundle();
				reportingDic.putString("event_service", "facebook");
				reportingDic.putString("event_type", GOMetricsManager.userMetricsShareTypeForAction("share_track"));
				reportingDic.putString("event_identifier", getMetricsViewName(true));
				GOMetricsManager.from(getActivity()).sendUserEvent("share", reportingDic);
		}});
	}

    /**
     * Forwards the result to the Spotify login handler; success reveals the content and forces a
     * reload, failure shows the error toast through serviceConnectionListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GOSpotify.onLoginActivityResult(getContext(), requestCode, resultCode, data, new GOSpotifyListener() {
            @Override
            public void onConnectionSucceed(int status) {
                showContentAfterLogin();
            }

            @Override
            public void onConnectionFailed(int status) {
                notifyConnectionFailed();
            }
        });
    }

	/**
	 * Passes null as the result bundle, which the serviceConnectionListener ignores; it then hides
	 * the error view and shows all three zones that the login or token failure had left hidden.
	 */
	private void showContentAfterLogin() {

        if (serviceConnectionListener != null) {
            serviceConnectionListener.onComplete(null);
        }
        View error = getView().findViewById(R.id.audioplayer_error);
        if (error != null) {
            error.setVisibility(View.GONE);
        }
        if (mStreamingZone != null) {
            mStreamingZone.setVisibility(View.VISIBLE);
        }
        if (mCurrentTrackZone != null) {
            mCurrentTrackZone.setVisibility(View.VISIBLE);
        }
        if (mTracksZone != null) {
            mTracksZone.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Reports failure through the same listener, which posts an error toast; nothing happens when
     * no streaming-service button was built.
     */
    private void notifyConnectionFailed() {
        if (serviceConnectionListener != null) {
            serviceConnectionListener.onError();
        }
    }
}
