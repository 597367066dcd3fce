/*
 * Base for onboarding panels shown inside a FriendsFinderOnboardingFragment. The constructor
 * inflates one shared layout, colors its title, subtitles and call-to-action button, and wires the
 * dismiss control to the fragment's dismiss(). Subclasses fill in the content in updateStage. That
 * method runs each time the view is attached to a window, and again whenever the fragment forwards
 * its resume through onParentFragmentResume, so a subclass recomputes its stage from current state
 * on both paths.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

public abstract class FriendsFinderOnboardingView extends FrameLayout{

	protected FriendsFinderOnboardingFragment parentFragment;

	protected TextView mTitleTextView;

	protected Button mCTAButton;
	protected TextView mSubtitleTextView;
	protected TextView mSubtitle2TextView;
	protected TextView mDismissButton;

	/**
	 * Created as a field initializer, so it already exists when the constructor body attaches it
	 * in setupViews; parentFragment is read only when the control is tapped.
	 */
	private View.OnClickListener dismissClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			parentFragment.dismiss();
		}
	};

	public FriendsFinderOnboardingView(final Context context, final FriendsFinderOnboardingFragment parentFragment) {
		super(context);
		this.parentFragment = parentFragment;
		setupViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateStage();
	}

	/**
	 * Runs from this class's constructor, before any subclass field initializers, so it only
	 * builds and styles the shared views and leaves the content to updateStage.
	 */
	private void setupViews() {
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(R.layout.friends_finder_onboarding_layout, null));

		// One color looked up once and applied to the title and both subtitles.
		final int textColor = GOColorManager.from(getContext()).getColor("list_cell_title");

		mTitleTextView = (TextView) findViewById(R.id.friend_finder_onboarding_title);
		mTitleTextView.setTextColor(textColor);

		mCTAButton = (Button) findViewById(R.id.friend_finder_onboarding_cta_button);
		mCTAButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
		GCViewUtils.setBackground(mCTAButton, GOColorManager.from(getContext()).getButtonBackgroundRoundedRectDrawable(R.dimen.friends_finder_onboard_cta_button_corner_radius));

		mSubtitleTextView = (TextView) findViewById(R.id.friend_finder_onboarding_subtitle);
		mSubtitleTextView.setTextColor(textColor);

		mSubtitle2TextView = (TextView) findViewById(R.id.friend_finder_onboarding_subtitle2);
		mSubtitle2TextView.setTextColor(textColor);

		// Dismiss button handling

		mDismissButton = (TextView) findViewById(R.id.friend_finder_dismiss_button);
		mDismissButton.setTextColor(GOColorManager.from(getContext()).getColorStateList("list_cell_text", "list_cell_pressed"));

		mDismissButton.setText(GOTextManager.from(getContext()).getString(106507));
		mDismissButton.setOnClickListener(dismissClickListener);
	}

	/**
	 * Picks the valid or invalid design drawable for the call-to-action button; subclasses decide
	 * what checked means.
	 */
	protected Drawable getCTAValidityDrawable(final boolean checked) {
		return checked?
				GOImageManager.from(getContext()).getDesignDrawable("friends_finder_onboarding_cta_button_valid"):
				GOImageManager.from(getContext()).getDesignDrawable("friends_finder_onboarding_cta_button_invalid");
	}

	public void onParentFragmentResume() {
		updateStage();
	}

	public abstract void updateStage();

}
