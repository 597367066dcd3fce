package com.allevan.android.goevent.modules.base.audio.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.view.AutoColorTextView;
import com.allevan.android.goevent.gcframework.widget.GCPopup;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;

/**
 * Popup holding the compact player, with a footer button that opens the full player in a blurred
 * modal activity.
 */
public class AudioPlayerPopup extends GCPopup {
	private AutoColorTextView seeFullPlayerButton;
	
	public AudioPlayerPopup(Activity activity) {
		super(activity);
		// The footer is built in the constructor, so seeFullPlayerButton is never null once the
		// popup exists.
		initFooter();
	}
	
	private void initFooter(){
		// Inflated with attachToRoot false so addFooterView attaches it once.
		seeFullPlayerButton = (AutoColorTextView) LayoutInflater.from(getContext()).inflate(R.layout.audioplayer_popup_full_button, getFooterLayout(), false);
		
		AutoColorDrawableAutoPressed playFullIcon = new AutoColorDrawableAutoPressed(getContext(), "audioplayerpopup_button_seefullplayericon", "button_text");
		seeFullPlayerButton.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("button_text"));
		seeFullPlayerButton.setCompoundDrawablesWithIntrinsicBounds(playFullIcon, null, null, null);
		seeFullPlayerButton.setClickable(true);
		GCViewUtils.setBackground(seeFullPlayerButton, GOImageManager.from(getContext()).getStateListDrawable("transparent", "transparent"));
		
		seeFullPlayerButton.setOnClickListener(fullPlayerClickListener);
		
		addFooterView(seeFullPlayerButton);
		
		refreshFooter();
	}
	
	/**
	 * Kept public so the label can be reloaded when texts change without rebuilding the footer.
	 */
	public void refreshFooter(){	
		seeFullPlayerButton.setText(GOTextManager.from(getContext()).getString(50300));
	}
	
	
	/****** **** **** **** **** **** **** ****
	 ** 
	 ** Listeners
	 **
	 **** **** **** **** **** **** **** ******/
	private View.OnClickListener fullPlayerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			// Tells the full player it is opened while playback is already under way.
			bundle.putBoolean("com.allevan.android.goevent.args.PLAYING", true);
			Intent i = FeatureHelper.createModalFragmentActivity(getContext(), GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, bundle);
			// Asks the modal activity to blur the screen behind it.
			i.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			getContext().startActivity(i);
			GOMetricsManager.from(getContext())
				.sendEvent("feature_audioplayer", "full_player_clic", null, null);
		}
	};
}
