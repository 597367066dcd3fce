/*
 * Lets the user pick a friend from a list, showing location and Facebook steps while those are not
 * yet met. onCreateView binds the layout, registers a new FriendsFinderPickerPresenter with
 * FriendsFinderManager and calls initView. initView styles every control, builds the two list
 * headers and ends by asking the presenter to update the view state. The public updatePopupViews
 * chooses between the settings panel and the friend list, and updateFriendsList fills the list on
 * the UI thread. Each checkbox change or friend tap rewrites the host activity's result intent
 * through setResultData; a tap also finishes the activity.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.model.Friend;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.googlemap.friends.adapters.FriendsFinderListAdapter;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.presenters.FriendsFinderPickerPresenter;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.io.Serializable;
import java.util.List;

public class FriendsFinderPickerFragment extends GOFragment{

	public static final int REQUEST_CODE_FRIENDS_FILTER_SELECTOR = 100;

	/**
	 * Keys shared by the fragment arguments and the result intent; ARGS_FRIENDS_LIST is read from
	 * the arguments and written back with the possibly updated list.
	 */
	public static final String ARGS_FRIENDS_VISIBLE = "args_friends_visible";
	public static final String ARGS_SHOW_FRIENDS = "args_should_to_hide_friends";
	public static final String ARGS_POS_SHARE_CHANGED = "args_pos_share_changed";
	public static final String ARGS_SELECTED_FRIEND = "args_selected_friend";
	public static final String ARGS_FRIENDS_LIST = "args_friends_list";

	private View settingsView;

	private TextView headerTextView;
	private TextView locationInstructionTextView;
	private TextView locationInstructionLinkTextView;
	private TextView facebookInstructionTextView;
	private Button locationButton;
	private Button facebookButton;
	private TextView facebookExplanationTextView;
	private ListView friendsListView;
	private List<Friend> friends;
	private FriendsFinderListAdapter friendsAdapter;
	private LinearLayout friendsHeaderView;
	private CheckBox friendsVisibleCheckBox;
	private LinearLayout positionShareHeaderView;
	private CheckBox positionShareCheckBox;
	private TextView emptyStateTextView;

	private PermissionHelper.RequestPermissionListener permissionListener;

	private FriendsFinderPickerPresenter presenter;

	/**
	 * friendsVisible is the initial argument value and seeds the friends checkbox; friendsShown
	 * follows that checkbox afterwards and is what setResultData reports.
	 */
	private boolean friendsVisible;
	private boolean friendsShown;

	/**
	 * Read from the presenter in onCreateView, then follows the position-share checkbox.
	 */
	private boolean positionSharingActivated = false;

	/**
	 * Stays null until a list row is tapped, so earlier results carry a null friend.
	 */
	private Friend selectedFriend;

	@Override
	public String getMetricsViewName() {
		return "NO_ANALYTICS";
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.friends_finder_picker_layout, container, false);
		headerTextView = (TextView) view.findViewById(R.id.ff_picker_header_text);
		settingsView = view.findViewById(R.id.ff_picker_settings);
		locationButton = (Button) view.findViewById(R.id.ff_picker_location_button);
		locationInstructionTextView = (TextView) view.findViewById(R.id.ff_picker_location_instruction);
		locationInstructionLinkTextView = (TextView) view.findViewById(R.id.ff_picker_location_instruction_link);
		facebookInstructionTextView = (TextView) view.findViewById(R.id.ff_picker_fb_instruction);
		facebookButton = (Button) view.findViewById(R.id.ff_picker_fb_button);
		facebookExplanationTextView = (TextView) view.findViewById(R.id.ff_picker_fb_explanation);
		friendsListView = (ListView) view.findViewById(R.id.ff_picker_friends_list);

		// A recreated view replaces the presenter of the view before.
		if (presenter != null) {
			FriendsFinderManager.from(getContext()).removeListener(presenter);
		}
		presenter = new FriendsFinderPickerPresenter(this);

		// The presenter stays registered until the view is recreated or the fragment is destroyed.
		FriendsFinderManager.from(getContext()).addListener(presenter);

		// getBoolean yields false when the key is absent, and a missing list leaves friends null,
		// which updateFriendsList treats as its own empty state.
		friendsVisible = getArguments().getBoolean(ARGS_FRIENDS_VISIBLE);

		friendsShown = friendsVisible;
		// Taken from the presenter rather than the arguments, so the result reports the live
		// sharing state until the box changes it.
		positionSharingActivated = presenter.isPostionSharingActivated();
		friends = (List<Friend>) getArguments().getSerializable(ARGS_FRIENDS_LIST);

		getActivity().setTitle(GOTextManager.from(getContext()).getString(106501));
		((TextView)this.getMenuBar().getCenterView()).setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("menubar_global"));

		// initView needs the views bound above and the argument fields set, since it seeds the
		// checkbox from friendsVisible and builds the adapter from friends.
		initView(presenter);
		return view;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (getActivity() != null && !(getActivity() instanceof GOMainMobileActivity)) {
			GOFacebook.from(getActivity()).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The parameter shadows the field, so every listener created below calls the presenter passed
	 * in rather than whatever the field holds later.
	 */
	public void initView(final FriendsFinderPickerPresenter presenter) {

		this.presenter = presenter;

		headerTextView.setText(GOTextManager.from(getActivity()).getString(106513));
		headerTextView.setTextColor(GOColorManager.from(getActivity()).getColor("text"));

		GCViewUtils.setBackground(locationButton, GOColorManager.from(getActivity()).getButtonBackgroundRoundedRectDrawable(R.dimen.friends_finder_onboard_cta_button_corner_radius));
		locationButton.setText(GOTextManager.from(getActivity()).getString(106509));
		locationButton.setTextColor(GOColorManager.from(getActivity()).getButtonTextColorStateList());
		locationButton.setCompoundDrawablesWithIntrinsicBounds(GOImageManager.from(getActivity()).getDesignDrawable("friend_finder_gps"), null, null, null);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		locationInstructionTextView.setText(GOTextManager.from(getActivity()).getString(106502));
		locationInstructionTextView.setTextColor(GOColorManager.from(getActivity()).getColor("text"));

		locationInstructionLinkTextView.setPaintFlags(locationInstructionLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		locationInstructionLinkTextView.setText(GOTextManager.from(getActivity()).getString(106504));
		locationInstructionLinkTextView.setClickable(true);
		locationInstructionLinkTextView.setTextColor(GOColorManager.from(getActivity()).getColor("text"));

		permissionListener = new PermissionHelper.RequestPermissionListener() {
			// Three states: null before any refusal or rationale, true after a rationale was
			// followed by a new request, false after a refusal.
			private Boolean rationaleShown = null;

			@Override
			public void onRequestPermissionsGranted(final int requestCode, final String[] permissions, final int[] grantResults) {
				presenter.updateViewState();
			}

			@Override
			public void onRequestPermissionsRefused(final int requestCode, final String[] permissions, final int[] grantResults) {
				presenter.updateViewState();
				final Intent intent = new Intent();
				// Settings open only on a refusal that directly follows another refusal. Trace:
				// the first refusal sees null and just records false. A rationale then sets true,
				// so the next refusal skips settings. A refusal with no rationale in between sees
				// false and opens the app details screen.
				if (rationaleShown !=null && rationaleShown == false) {
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
					intent.setData(uri);
					getActivity().startActivity(intent);
				}
				rationaleShown = false;
			}

			@Override
			public void moreExplanationsNeeded(final String permission, final int requestCode) {
				rationaleShown = true;
				// The rationale path requests the permission again directly, so its outcome is
				// delivered to the activity's onRequestPermissionsResult.
				ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
			}
		};

		locationInstructionLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Taps go through PermissionHelper with the shared listener, so its rationale
				// state persists across taps for as long as this view is built.
				PermissionHelper.with(getActivity()).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionListener);
			}
		});

		facebookInstructionTextView.setTextColor(GOColorManager.from(getActivity()).getColor("text"));
		facebookInstructionTextView.setText(GOTextManager.from(getActivity()).getString(106503));

		GCViewUtils.setBackground(facebookButton, GOColorManager.from(getActivity()).getButtonBackgroundDrawable("facebook", "facebook_alt", "facebook_alt", "facebook_alt", 0, R.dimen.friends_finder_onboard_cta_button_corner_radius));
		final Drawable fbDrawable = GOImageManager.from(getActivity()).getDesignDrawable("friends_finder_facebook_login_bigbutton");
		facebookButton.setCompoundDrawablesWithIntrinsicBounds(fbDrawable, null, null, null);
		facebookButton.setTextColor(GOColorManager.from(getActivity()).getColorStateList("white"));
		facebookButton.setText(GOTextManager.from(getActivity()).getString(106503));
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				presenter.facebookLogin();
			}
		});

		facebookExplanationTextView.setText(GOTextManager.from(getActivity()).getString(106516));
		facebookExplanationTextView.setTextColor(GOColorManager.from(getActivity()).getColor("text"));

		final float dens = getResources().getDisplayMetrics().density;
		// Converts 16dp and 8dp to pixels, rounding to nearest: at density 2.0, 16 * 2 + 0.5 =
		// 32.5 truncates to 32, and 8 * 2 + 0.5 gives 16.
		final int padding = (int) (16 * dens + 0.5f);
		final int vPadding = (int) (8 * dens + 0.5f);

		emptyStateTextView = new TextView(getActivity());
		emptyStateTextView.setPadding(padding, vPadding, padding, vPadding);
		emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(106526));
		emptyStateTextView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		emptyStateTextView.setTypeface(Typeface.DEFAULT_BOLD);
		emptyStateTextView.setTextColor(GOColorManager.from(getActivity()).getColorStateList("text"));

		// The adapter is handed the empty-state view, which later updates keep changing in place.
		friendsAdapter = new FriendsFinderListAdapter(getActivity(), friends, emptyStateTextView);

		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
				// The list's adapter skips the header views, whichever are present; a header row
				// holds no friend.
				if (friends != null && adapterView.getItemAtPosition(pos) != null) {
					// Setting the result before finish() makes this the final result, carrying the
					// tapped friend with the current checkbox states.
					selectedFriend = (Friend) adapterView.getItemAtPosition(pos);
					setResultData();
					getActivity().finish();
				}
			}
		});

		positionShareHeaderView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.friends_finder_picker_header_view, null);
		// Both headers use the same layout and the same brightness-shifted background color.
		positionShareHeaderView.setBackgroundColor(GOColorManager.from(getActivity()).getAlternateColorWithBrightnessOffset("application_general_background", 0.05f, 0.3f));
		positionShareHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		positionShareCheckBox = (CheckBox) positionShareHeaderView.findViewById(R.id.ff_picker_header_check);
		positionShareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
				// Also fires when updatePopupViews or updateSharePositionCheckbox set the box to a
				// different value, so those calls re-enter the presenter and rewrite the result.
				presenter.changePositionSharing(b);
				presenter.updateViewState();
				positionSharingActivated = b;
				setResultData();
			}
		});
		final TextView positionShareHeaderText = (TextView) positionShareHeaderView.findViewById(R.id.ff_picker_header_text);
		positionShareHeaderText.setText(GOTextManager.from(getActivity()).getString(106525));
		positionShareHeaderText.setTextColor(GOColorManager.from(getActivity()).getColorStateList("text"));

		friendsHeaderView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.friends_finder_picker_header_view, null);
		friendsHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		friendsHeaderView.setBackgroundColor(GOColorManager.from(getActivity()).getAlternateColorWithBrightnessOffset("application_general_background", 0.05f, 0.3f));
		final TextView friendsHeaderText = (TextView) friendsHeaderView.findViewById(R.id.ff_picker_header_text);
		friendsHeaderText.setTextColor(GOColorManager.from(getActivity()).getColorStateList("text"));
		friendsHeaderText.setText(GOTextManager.from(getActivity()).getString(106537));
		friendsVisibleCheckBox = (CheckBox) friendsHeaderView.findViewById(R.id.ff_picker_header_check);
		friendsVisibleCheckBox.setChecked(friendsVisible);

		friendsVisibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
				friendsShown = b;
				setResultData();
			}
		});

		// Order matters: the position header comes first, so removing the friends header leaves a
		// count of 1 that setFriendsHeaderShown relies on. Both are added before setAdapter.
		friendsListView.addHeaderView(positionShareHeaderView);
		friendsListView.addHeaderView(friendsHeaderView);
		friendsListView.setAdapter(friendsAdapter);

		// Asks the presenter for the first rendering of these views.
		presenter.updateViewState();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null only if the view was never created, since the presenter is made in onCreateView.
		if (presenter != null) {
			presenter.updateViewState();
		}
	}

	/**
	 * All arguments are unboxed, so none may be null. Trace for location off with permission
	 * granted: the location button shows, the permission link hides and the instruction shows. The
	 * Facebook step, if not yet authorized, is numbered 2.
	 */
	public void updatePopupViews(final Boolean locationEnabled, Boolean locationPermission, final Boolean fbAuth, final Boolean sharePosition, final Boolean friendsFound) {
		locationButton.setVisibility(locationPermission && !locationEnabled ? View.VISIBLE : View.GONE);
		locationInstructionLinkTextView.setVisibility(locationPermission ? View.GONE : View.VISIBLE);
		locationInstructionTextView.setVisibility(locationEnabled && locationPermission ? View.GONE : View.VISIBLE);
		locationInstructionTextView.setText("1. " + GOTextManager.from(getActivity()).getString(106502));

		if (fbAuth) {
			facebookInstructionTextView.setVisibility(View.GONE);
			facebookButton.setVisibility(View.GONE);
			facebookExplanationTextView.setVisibility(View.GONE);
		} else {
			facebookInstructionTextView.setVisibility(View.VISIBLE);
			facebookButton.setVisibility(View.VISIBLE);
			facebookExplanationTextView.setVisibility(View.VISIBLE);
			if (locationEnabled && locationPermission) {
				facebookInstructionTextView.setText("1. " + GOTextManager.from(getActivity()).getString(106503));
			} else {
				facebookInstructionTextView.setText("2. " + GOTextManager.from(getActivity()).getString(106503));
			}
		}

		// The list replaces the settings panel only when Facebook, location services and the
		// permission are all in place.
		if (fbAuth && locationEnabled && locationPermission) {
			settingsView.setVisibility(View.GONE);
			friendsListView.setVisibility(View.VISIBLE);
			emptyStateTextView.setVisibility(View.VISIBLE);
			setFriendsHeaderShown(sharePosition);
			positionShareCheckBox.setChecked(sharePosition);
			// With sharing off the list is cleared and one of two empty-state texts is shown,
			// chosen by friendsFound.
			if (sharePosition) {
				presenter.updateFriendsList(friends);
			} else {
				emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(friendsFound ? 106526 : 106529));
				friendsAdapter.cleanData();
			}
		} else {
			settingsView.setVisibility(View.VISIBLE);
			friendsListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the list on the calling thread and posts the view work to the UI thread; the runnable
	 * reads the field, so a later call before it runs decides what is shown.
	 */
	public void updateFriendsList(final List<Friend> friendsList, final Boolean shared) {
		friends = friendsList;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isEmpty ends true when the list is null, empty, or not shared. Three friends
				// with shared false still show the empty-state text and drop the friends header.
				// Three friends with shared true hide the text and show the header.
				Boolean isEmpty = false;
				if (FriendsFinderPickerFragment.this.friends != null) {
					friendsAdapter.setFriends(friends);
					if (friendsAdapter.isEmpty()) {
						isEmpty = true;
						if (shared) {
							emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(106527));
						} else {
							emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(106529));
						}
					} else {
						if (!shared) {
							emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(106529));
							isEmpty = true;
						}
					}
				} else {
					emptyStateTextView.setText(GOTextManager.from(getActivity()).getString(50702));
					friendsAdapter.cleanData();
					isEmpty = true;
				}
				emptyStateTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
				setFriendsHeaderShown(!isEmpty && shared);
			}
		});
	}

	/**
	 * The parameter shadows the friendsShown field, which tracks the checkbox; calls that match
	 * the current header count do nothing, so repeated calls leave the headers unchanged.
	 */
	private void setFriendsHeaderShown(final Boolean friendsShown) {
		// The header count is the only record of state here. A count of 2 means both headers are
		// present, and 1 means only the position header remains.
		if (!friendsShown && friendsListView.getHeaderViewsCount() == 2) {
			friendsListView.removeHeaderView(friendsHeaderView);
		} else if (friendsShown && friendsListView.getHeaderViewsCount() == 1) {
			friendsListView.addHeaderView(friendsHeaderView);
		}
	}

	/**
	 * As in updatePopupViews, a change of state fires the checkbox listener.
	 */
	public void updateSharePositionCheckbox(final Boolean shared) {
		positionShareCheckBox.setChecked(shared);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView so the manager drops this fragment's
		// presenter.
		FriendsFinderManager.from(getContext()).removeListener(presenter);
	}


	/**
	 * Called after every checkbox change and on row tap, so the host activity's RESULT_OK intent
	 * reflects the latest change; the list must be Serializable at runtime for the cast to
	 * succeed.
	 */
	private void setResultData() {
		final Intent intent = new Intent();
		intent.putExtra(ARGS_SHOW_FRIENDS, friendsShown);
		intent.putExtra(ARGS_POS_SHARE_CHANGED, positionSharingActivated);
		intent.putExtra(ARGS_SELECTED_FRIEND, selectedFriend);
		intent.putExtra(ARGS_FRIENDS_LIST, (Serializable) friends);
		getActivity().setResult(Activity.RESULT_OK, intent);
	}
}
