package com.allevan.android.goevent.modules.base.audio.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.widget.GCPopup;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.widget.AudioPlayerButton;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;

import greendroid.widget.AsyncImageView;

/**
 * Compact player shown inside a popup: it only connects to the audio manager while the popup is
 * open, and it has no track list or streaming-service button.
 */
public class AudioPlayerPopUpFragment extends AbstractAudioPlayerFragment implements GCPopup.GCPopupListener {
	private boolean openOnActivityCreated = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		((TextView)view.findViewById(R.id.audioplayer_current_track_zone_loading)).setText(GOTextManager.from(getActivity()).getString(110));
		((TextView)view.findViewById(R.id.audioplayer_current_track_zone_loading)).setTextColor(GOColorManager.from(getContext()).getColor("audioPlayerPopup_trackInfo_text"));

		final AudioPlayerButton playerButton = (AudioPlayerButton) view.findViewById(R.id.audioplayer_current_track_zone_player_button);
		playerButton.setPlayDrawable(new AutoColorDrawableAutoPressed(getContext(),  "audioplayer_button_play", "list_cell_title"));
		playerButton.setPauseDrawable(new AutoColorDrawableAutoPressed(getContext(),  "audioplayer_button_pause", "list_cell_title"));
		playerButton.setStopDrawable(new AutoColorDrawableAutoPressed(getContext(),  "audioplayer_button_stop", "list_cell_title"));
		playerButton.getProgressCircle().setBackgroundPaintColor(GOColorManager.from(getContext()).getColor("list_cell_pressed"));
		playerButton.getProgressCircle().setProgressPaintColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
		playerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAudioManager.togglePlayStop();
			}
		});

		view.findViewById(R.id.audioplayer_current_track_zone_action_bar).setVisibility(View.GONE);
		
		return view;
	}
	
	/**
	 * Lets onOpen be deferred when the popup opens before the fragment's activity exists, so
	 * onOpen runs once in onActivityCreated.
	 */
	public void refreshOnAttach(){
		openOnActivityCreated = true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(openOnActivityCreated){
			onOpen();
			// Cleared after use so a later recreation of the activity does not reconnect unless
			// asked again.
			openOnActivityCreated = false;
		}
	}
	
	@Override
	public void onOpen() {
		// Must connect before updateCurrentTrackZone so the player state read next is current and
		// later broadcasts reach this fragment.
		connect(getPlayerReceiver(), true, true);
		
		// -1 and an empty bundle mean no message payload; only the status and current track are
		// used here.
		updateCurrentTrackZone(mAudioManager.getPlayerStatus(), -1, Bundle.EMPTY);
		
		onFragmentActive();

	}

	@Override
	public void onClose() {
		// Every onOpen connect is paired with this disconnect; skipping it would keep the receiver
		// registered after the popup closes.
		disconnect(getPlayerReceiver());

		onFragmentInactive();
		
	}
	
	@Override
	protected int getCurrentTrackZoneLayoutId() {
		return R.layout.audioplayer_popup_current_track_zone_little;
	}

	@Override
	protected int getTracksZoneLayoutId() {
		// -1 tells the base class there is no tracks zone layout for the popup.
		return -1;
	}

	@Override
	protected int getStreamingServiceButtonLayoutId() {
		return -1;
	}

	/**
	 * Safe to call after detach: it does nothing without an activity or view, since broadcasts may
	 * arrive late.
	 */
	@Override
	protected void updateCurrentTrackZone(int playerStatus, int sessionId, Bundle data) {
		if(getActivity() != null && getView() != null) {
			final AudioPlayerButton playerButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);
			
			GOAudioTrackItem audioTrackItem = mAudioManager.getCurrentTrack();
			
			switch (playerStatus) {
			case 2: // loading
				playerButton.setState(AudioPlayerButton.State.Loading);
				
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.GONE);
				
				break;
			// Falls through to the stopped case on purpose, so an error shows a toast and then the
			// Play state.
			case 3: // error, then shown as stopped
				if(getActivity() != null){
					GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity()).getString(101105), "ERROR_DEFAULT");
				}
			case 0: // stopped
				playerButton.setState(AudioPlayerButton.State.Play);
				
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);
				
				break;
			case 1: // playing
				// Shows Pause only when the manager can pause the source; otherwise the button
				// stops playback.
				if (mAudioManager.isHandlingPause()){
					playerButton.setState(AudioPlayerButton.State.Pause);
				} else {
					playerButton.setState(AudioPlayerButton.State.Stop);
				}
	
				getView().findViewById(R.id.audioplayer_current_track_zone_loading).setVisibility(View.GONE);
				getView().findViewById(R.id.audioplayer_current_track_zone_track_infos).setVisibility(View.VISIBLE);

				break;
			}
			
			// With no current track the previous title, artist and image stay on screen.
			if(audioTrackItem != null){
				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_title)).setText(audioTrackItem.getTrackName());
				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_title)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setText(audioTrackItem.getArtistName());
				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_subtitle)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).setText(audioTrackItem.getTrackDuration());
				((TextView)getView().findViewById(R.id.audioplayer_current_track_zone_subtitle2)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

				((AsyncImageView)getView().findViewById(R.id.audioplayer_current_track_zone_image)).setDefaultImageDrawable(GOImageManager.from(getContext()).getDesignDrawable("audioplayerwidget_artistpicture_defaultsmall"));
				((AsyncImageView)getView().findViewById(R.id.audioplayer_current_track_zone_image)).setUrl(audioTrackItem.getImageURL());
			}
		}
	}
	
	@Override
	protected void updateProgress(int playerStatus, int session, Bundle data) {
		if(getActivity() != null && getView() != null) {
			final AudioPlayerButton playerButton = (AudioPlayerButton) getView().findViewById(R.id.audioplayer_current_track_zone_player_button);
			
			GOAudioTrackItem audioTrackItem = mAudioManager.getCurrentTrack();
			
			if(audioTrackItem != null){
				// Progress and duration must share a unit for the percentage; for example 15000 of
				// 30000 gives 50.
				int progression = data.getInt("com.allevan.android.goevent.gcframework.audio.PROGRESS", 0);
				
				long duration = audioTrackItem.getTrackDurationAsLong();
				// Guards against dividing by zero when the duration is unknown.
				if (duration >0){
					// The multiply happens in long arithmetic because duration is long, so large
					// progress values do not overflow before the division.
					playerButton.setProgress((int)((100 * progression) / duration));
				}
			}
		}
	}
	
	@Override
	protected void updateTracksZone(int playerStatus, int session, Bundle data) {}

	@Override
	public String getMetricsViewName() {
		return "/media/player/popup";
	}

	@Override
	public boolean isFull() {
		return false;
	}

}
