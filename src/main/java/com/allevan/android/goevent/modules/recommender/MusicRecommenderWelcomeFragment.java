/*
 * Shows the music recommender welcome screen: three source checkboxes (Facebook, Deezer,
 * favorites) and one action button that has two states. The first press shows a bubble over the
 * button and turns it into the go button; a tap on the root view hides the bubble and restores the
 * first state. The go press sends metrics, then runs a chain: Facebook connection if that box is
 * checked, then the Deezer streaming connection if that box is checked, then the analysis
 * fragment, which gets the three checkbox states in a bundle. Every listener and callback reads
 * the checkbox and button fields, so onCreateView must have run before any of them fires. Facebook
 * outcomes come back through the FacebookUserListener callbacks, which carry the chain on.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicRecommenderWelcomeFragment extends GOFragment implements GOFacebook.FacebookUserListener {

	/**
	 * Its click listener is swapped between selectSourcesClickListener and goClickListener, and
	 * this swap is what marks the screen's state.
	 */
	private Button actionButton;
	private CheckBox facebookCheckBox;
	private CheckBox deezerCheckBox;
	private CheckBox favoritesCheckBox;
	/**
	 * Set in onAttach so the Deezer callbacks can reach the activity without holding it alive;
	 * get() returns null once the activity has been collected.
	 */
	private WeakReference<Activity> activityRef;

	/**
	 * Created on the thread that builds the fragment; onUserConnected uses it to put off
	 * unregistering the Facebook listener.
	 */
	private Handler handler = new Handler();

    /**
     * Its width and height are read when it is positioned, so it needs an earlier layout pass to
     * have measured it.
     */
    private View bubbleView;

    /**
     * First press of the action button: it becomes the "go" button and the selection bubble
     * appears above it. The button needs at least one source checked, as for later checkbox
     * changes.
     */
    private View.OnClickListener selectSourcesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // After this swap, the next press of the same button runs the source-dependent chain
            // and no longer shows the bubble.
            actionButton.setOnClickListener(goClickListener);
            actionButton.setEnabled(favoritesCheckBox.isChecked() || facebookCheckBox.isChecked() || deezerCheckBox.isChecked());
            actionButton.setText(GOTextManager.from(getContext()).getString(104402));

            bubbleView.setVisibility(View.VISIBLE);
            bubbleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.grow_fade_in_center));

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bubbleView.getLayoutParams();
            // A top margin of the button's top minus the bubble's height puts the bubble's bottom
            // edge on the button's top edge; for a button top of 400 and a bubble height of 120,
            // the margin is 280.
            layoutParams.topMargin = actionButton.getTop() - bubbleView.getHeight();
            // Centres the bubble across a span as wide as the button, starting at the parent's
            // left edge; for a 600 wide button and a 400 wide bubble, the margin is 100.
            layoutParams.leftMargin = (actionButton.getWidth() - bubbleView.getWidth())/2;
            bubbleView.setLayoutParams(layoutParams);

            GOMetricsManager.from(getContext()).sendEvent("feature_musicrecommender", "select_sources_button", null, null);
        }
    };

    /**
     * Attached to the root view, so a tap on any part of the screen that does not handle its own
     * clicks closes the bubble. It does nothing while the bubble is hidden.
     */
    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(bubbleView.getVisibility() == View.VISIBLE) {
                actionButton.setText(GOTextManager.from(getContext()).getString(104406));
                actionButton.setOnClickListener(selectSourcesClickListener);
                // Enabled without checking any source, because the first-state press only opens
                // the bubble and needs no selection.
                actionButton.setEnabled(true);

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_fade_out_center);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bubbleView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                bubbleView.startAnimation(animation);
            }
        }
    };

    /**
     * Ignores which box changed and recomputes the rule from all three boxes. Because it runs in
     * the first state too, unchecking every box can disable the button before the bubble ever
     * opens.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
            actionButton.setEnabled(favoritesCheckBox.isChecked() || facebookCheckBox.isChecked() || deezerCheckBox.isChecked());
        }
    };

    /**
     * Facebook comes first; if Deezer is also checked, onUserConnected continues to Deezer.
     * Favorites alone go straight to the analysis.
     */
    private View.OnClickListener goClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			sendMetrics();

			if (facebookCheckBox.isChecked()) {
                connectFacebook();
            } else if (deezerCheckBox.isChecked()) {
                startDeezerPlaylist();
            } else {
                openAnalysis();
            }
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance and its fields survive configuration changes, but this method
        // still inflates new views and resets every checkbox on each call.
        setRetainInstance(true);

        GOUserSession.from(getActivity()).getGCDeezer();

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Records that the feature has been opened; commit writes it synchronously before the view
        // is built.
        sharedPrefs.edit().putBoolean(GOUtils.getMusicRecommenderHasBeenUsed(), true).commit();

        GOTextManager txtManager = GOTextManager.from(getContext());
        View view =	 inflater.inflate(R.layout.music_recommender_intro, container, false);

        // Boolean.valueOf is true only for the text "true" in any letter case and false otherwise,
        // null included. This one flag controls the title, the Deezer logo, and the Deezer
        // checkbox's visibility and initial state.
        Boolean deezerEnabled = Boolean.valueOf(txtManager.getString(502100));

        ((TextView) view.findViewById(R.id.title)).setText(txtManager.getString(deezerEnabled ? 502316 : 104400));
        ((TextView) view.findViewById(R.id.title)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

        ((TextView) view.findViewById(R.id.body)).setText(txtManager.getString(104401));
        ((TextView) view.findViewById(R.id.body)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_text"));

        ((TextView) view.findViewById(R.id.bubble_title)).setText(txtManager.getString(104403));
        ((TextView) view.findViewById(R.id.bubble_title)).setTextColor(GOColorManager.from(getContext()).getColor("black"));

        ImageView deezerLogo = (ImageView) view.findViewById(R.id.deezer_logo);
        deezerLogo.setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable(txtManager.getString(502200)));
        deezerLogo.setVisibility(deezerEnabled ? View.VISIBLE : View.GONE);

        actionButton = (Button) view.findViewById(R.id.btn_mr);
        actionButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
        GCViewUtils.setBackground(actionButton, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
        actionButton.setText(txtManager.getString(104406));
        actionButton.setOnClickListener(selectSourcesClickListener);

		deezerCheckBox = (CheckBox) view.findViewById(R.id.check_deezer);
        deezerCheckBox.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
        deezerCheckBox.setTextColor(GOColorManager.from(getContext()).getColor("black"));
        deezerCheckBox.setText(txtManager.getString(502317));
        // When Deezer is disabled the box starts unchecked and is hidden, so the user cannot check
        // it, and the go chain and the analysis bundle both see it as false.
        deezerCheckBox.setChecked(deezerEnabled);
        deezerCheckBox.setOnCheckedChangeListener(checkChangeListener);
        deezerCheckBox.setVisibility(deezerEnabled ? View.VISIBLE : View.GONE);

		favoritesCheckBox = (CheckBox) view.findViewById(R.id.check_favorites);
        favoritesCheckBox.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
        favoritesCheckBox.setTextColor(GOColorManager.from(getContext()).getColor("black"));

        // In Disabled mode the box is hidden and gets no listener or text; sendMetrics checks the
        // mode again before it reads this box.
        if(Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
            favoritesCheckBox.setText(txtManager.getString(104404));
            // The box is checked, and stays enabled, only when favorites exist. With none, it is
            // unchecked and disabled for good. The listener is added after setChecked, so this
            // first set does not fire it.
            favoritesCheckBox.setChecked(hasFavorites());
            favoritesCheckBox.setEnabled(favoritesCheckBox.isChecked());
            favoritesCheckBox.setOnCheckedChangeListener(checkChangeListener);
        }
        else {
            favoritesCheckBox.setVisibility(View.GONE);
        }

		facebookCheckBox = (CheckBox) view.findViewById(R.id.check_facebook);
        facebookCheckBox.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.music_recommender_check));
        facebookCheckBox.setTextColor(GOColorManager.from(getContext()).getColor("black"));
        facebookCheckBox.setText(txtManager.getString(104405));
        // Facebook starts checked, so the enable rule holds as soon as the screen opens.
        facebookCheckBox.setChecked(true);
        facebookCheckBox.setOnCheckedChangeListener(checkChangeListener);

        bubbleView = view.findViewById(R.id.bubble_select_mode);
        GCViewUtils.setBackground(bubbleView, GOImageManager.from(getContext()).getDesignDrawable("musicrecommender_bubble_down_android"));
        view.setOnClickListener(bubbleClickListener);

        // Turns off the click sound for taps on the root view, which closes the bubble.
        view.setSoundEffectsEnabled(false);

		return view;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityRef = new WeakReference<Activity>(activity);
	}


    /**
     * In Show mode, counts distinct artists linked to favorited shows, whose IDs go into the IN
     * list through MusicRecommenderUtils.csvFromSet. In any other mode, counts the favorite
     * artists directly.
     */
    private boolean hasFavorites() {
        int cursorCount = 0;

        if(Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
            Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(getContext()).getDatabase(),
                    String.format(Locale.US, "SELECT DISTINCT Artists.title AS Title, Artists._id AS Id FROM Shows, Artists WHERE Shows.object_type = %1$d AND Shows._id IN (%2$s) AND Artists._id = Shows.object_id ORDER BY Artists.sort_order", GOUtils.BaseType.ARTIST, MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getShows())));

            // If we have favorites :
            if (cursor != null) {
                // moveToFirst returns false for an empty result, which leaves the count at 0. The
                // cursor is closed whenever it is non-null, rows or not.
                if (cursor.moveToFirst()) {
                    cursorCount = cursor.getCount();
                }

                cursor.close();
            }
        }
        else {
            cursorCount = GOFavoriteManager.from(getContext()).getArtists().size();
        }

        return cursorCount > 0;
    }

	/**
	 * Joins the checked sources in a fixed order: Facebook and Deezer checked gives
	 * "facebook,deezer", and no box checked gives an empty label.
	 */
	protected void sendMetrics() {
		List<String> events = new ArrayList<String>();

		if (facebookCheckBox.isChecked()) 
			events.add("facebook");

		if ((Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) && favoritesCheckBox.isChecked())
			events.add("favorite");

		if (deezerCheckBox.isChecked()) 
			events.add("deezer");
		
		String eventString = TextUtils.join(",", events);
		
		GOMetricsManager.from(getContext()).sendEvent("feature_musicrecommender", "go_button", eventString, null);			
	}


	/**
	 * Only registers this fragment; the chain goes on in onUserConnected, onUserDisconnected or
	 * onUserNotConnected.
	 */
	private void connectFacebook() {
		GOFacebook facebook = GOFacebook.from(getActivity());
		facebook.registerUserListener(getActivity(), this);
	}


	@Override
	public void onUserConnected(Context context, Bundle bundle) {
		final GOFacebook facebook = GOFacebook.from(context);

		// The unregister is posted to run later on the handler's thread, not inside this callback.
		handler.post(new Runnable() {

			@Override
			public void run() {
				facebook.unregisterUserListener(MusicRecommenderWelcomeFragment.this);
			}
		});

		// Already connected: the chain continues at once. Otherwise a session task runs, and only
		// its sessionOpened continues the same chain.
		if(GOFacebook.from(getContext()).isConnected()) {
            if(deezerCheckBox.isChecked()) {
                startDeezerPlaylist();
            }
            else {
                openAnalysis();
            }
        }
        else {
            facebook.execute(getActivity(), new GOFacebook.FacebookSessionTask(facebook) {

                @Override
                public void sessionClosed(Context context) {
                    // The toast shows the localized text for code 132.
                    showError(context, 132);
                }

                @Override
                public void permissionsEnsured(Context context) {

                }

                @Override
                public void permissionsDenied(Context context) {

                }

                @Override
                public void sessionOpened(Context context) {
                    if(deezerCheckBox.isChecked()) {
                        startDeezerPlaylist();
                    }
                    else {
                        openAnalysis();
                    }
                }
            });
        }
	}


    /**
     * If the Deezer playlist service is already connected, the analysis opens at once. Otherwise
     * the service listener is fetched and its onClick(null) is called directly to start
     * connecting; onComplete opens the analysis.
     */
    private void startDeezerPlaylist() {
        if(AudioUtils.isStreamingServiceConnected(activityRef.get(), GOAudioConstants.AudioType.AudioTypeDeezerPlaylist)) {
            openAnalysis();
        }
        else {
            AudioUtils.getStreamingServiceListener(activityRef.get(), GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, new AudioServiceConnectionListener() {

                @Override
                public void onError() {
                    // The error toast is skipped if the activity has been collected since
                    // onAttach.
                    if(activityRef.get() != null) {
                        showError(activityRef.get(), 136);
                    }
                }

                @Override
                public void onComplete(Bundle bundle) {
                    openAnalysis();
                }
            }).onClick(null);
        }
    }


	@Override
	public void onUserDisconnected(Context context) {
		// Unlike onUserConnected, this unregisters at once, then shows the code 132 message.
		GOFacebook facebook = GOFacebook.from(context);
		facebook.unregisterUserListener(this);
		showError(context, 132);
	}


	@Override
	public void onUserNotConnected(Context context) {
		// Runs only while attached; sessionOpened is empty here, so this path opens a session but
		// does not start the Deezer step or the analysis itself.
		if (getActivity() != null) {
			GOFacebook facebook = GOFacebook.from(context);

			facebook.execute(getActivity(), new GOFacebook.FacebookSessionTask(facebook) {

				@Override
				public void sessionClosed(Context context) {
					showError(context, 132);
				}

				@Override
				public void permissionsEnsured(Context context) {
				}

				@Override
				public void permissionsDenied(Context context) {
				}

				@Override
				public void sessionOpened(Context context) {
				}
			});
		}
	}


	private void showError(Context context, int error) {
		// The toast text comes from getUSString with id 50707 and the localized text of the given
		// error code as its argument, tagged "ERROR_DEFAULT".
		GCToastUtils
				.showShortToast(context, GOTextManager.from(context).getUSString(50707, GOTextManager.from(context).getString(error)),
						"ERROR_DEFAULT");
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results pass to a new CallbackManager only when Facebook already reports a connection;
		// otherwise they are dropped.
		if (GOFacebook.from(getContext()).isConnected()) {
			CallbackManager callbackManager = CallbackManager.Factory.create();
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Does nothing once the fragment is detached. The bundle keys are the three source flags the
	 * analysis fragment receives.
	 */
	private void openAnalysis() {
		if (getActivity() != null) {			
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.allevan.android.goevent.extra.USE_DEEZER", deezerCheckBox.isChecked());
			bundle.putBoolean("com.allevan.android.goevent.extra.USE_FAVORITES", favoritesCheckBox.isChecked());
			bundle.putBoolean("com.allevan.android.goevent.extra.USE_FACEBOOK", facebookCheckBox.isChecked());
			
			// Each branch casts to the host type it expects, so the fragment must sit in a
			// GCOneFragmentActivity when in a modal and in a GOMainMobileActivity otherwise.
			if (isFragmentInModal()) {
				((GCOneFragmentActivity)getActivity()).replaceFragment(MusicRecommenderAnalysisFragment.class, bundle);
			} 
			else {
				((GOMainMobileActivity)getActivity()).replaceFragment(MusicRecommenderAnalysisFragment.class, bundle);
			}
		}
	}

	
	@Override
	public String getMetricsViewName() {
		// The screen name reported to metrics for this view.
		return "/musicrecommender/welcome";
	}
	
}
