/*
 * Builds the share screen's intent from a title, subtitle, description, link and image, then shows
 * three of them. A tap hands a GOFacebook session task to GOFacebook.execute. The task's callbacks
 * either post the link with a Graph API request or show an error toast. A successful post finishes
 * the host activity. Sign-in answers reach GOFacebook through this fragment's onActivityResult.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Arrays;
import java.util.List;

/**
 * Modal screen sharing a link on the user's Facebook feed: shows the title, subtitle and link; its button signs
 * in if needed, asks the publish permission if not granted yet, posts to /me/feed and closes the screen.
 */
public class FacebookShareFragment extends GOFragment
{
	private static final String ARG_TITLE = "com.allevan.android.goevent.facebook.extra.TITLE";
	private static final String ARG_SUBTITLE = "com.allevan.android.goevent.facebook.extra.SUBTITLE";
	private static final String ARG_DESCRIPTION = "com.allevan.android.goevent.facebook.extra.DESCRIPTION";
	private static final String ARG_LINK = "com.allevan.android.goevent.facebook.extra.LINK";
	private static final String ARG_IMAGE = "com.allevan.android.goevent.facebook.extra.IMAGE";

	/**
	 * The permission asked for before posting; it is passed to ensurePublishPermissions each time
	 * the session opens.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/** The intent of the sharing screen; subtitle, description and image may be null. */
	public static Intent createFacebookSharingIntent(Activity activity, String title, String subtitle, String description, String linkUrl, String imageUrl)
	{
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_SUBTITLE, subtitle);
		args.putString(ARG_DESCRIPTION, description);
		args.putString(ARG_LINK, linkUrl);
		args.putString(ARG_IMAGE, imageUrl);
		// The arguments travel to the fragment through the modal activity's intent, so share and
		// post read them back from getArguments().
		return FeatureHelper.createModalFragmentActivity(activity, FacebookShareFragment.class, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflate(inflater, R.layout.facebook_share, container);
		// The description and image are not shown here and are only sent with the post.
		setText(view, R.id.facebook_share_title, getArguments().getString(ARG_TITLE));
		setText(view, R.id.facebook_share_subtitle, getArguments().getString(ARG_SUBTITLE));
		setText(view, R.id.facebook_share_link, getArguments().getString(ARG_LINK));

		Button shareButton = (Button) view.findViewById(R.id.facebook_share_button);
		shareButton.setText(GOTextManager.from(getActivity()).getString(114));
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share(getActivity(), getArguments());
			}
		});
		return view;
	}

	private static void setText(View view, int id, String text)
	{
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		// An empty or null value hides its row, so an optional subtitle leaves no gap.
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	private static void share(final Activity activity, final Bundle args)
	{
		GOFacebook facebook = GOFacebook.from(activity);
		// GOFacebook decides which callback runs: sessionOpened once signed in, sessionClosed when
		// sign-in fails, and the two permission callbacks after a permission request.
		facebook.execute(activity, new GOFacebook.FacebookSessionTask(facebook)
		{
			@Override
			public void sessionOpened(Context context)
			{
				// A true result means the permission is already there and posting happens at once.
				// On false nothing is posted here; the post then comes only through
				// permissionsEnsured.
				if (ensurePublishPermissions(activity, PUBLISH_PERMISSIONS))
				{
					post(activity, args);
				}
			}

			@Override
			public void sessionClosed(Context context)
			{
				showError(activity);
			}

			@Override
			public void permissionsEnsured(Context context)
			{
				post(activity, args);
			}

			@Override
			public void permissionsDenied(Context context)
			{
				showError(activity);
			}
		});
	}

	private static void post(final Activity activity, Bundle args)
	{
		// Maps the screen arguments onto the feed fields; an argument left null is put as a null
		// value.
		Bundle params = new Bundle();
		params.putString("link", args.getString(ARG_LINK));
		params.putString("name", args.getString(ARG_TITLE));
		params.putString("caption", args.getString(ARG_SUBTITLE));
		params.putString("description", args.getString(ARG_DESCRIPTION));
		params.putString("picture", args.getString(ARG_IMAGE));
		// Uses whatever token the SDK holds at that moment, which the session task has just
		// opened.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", params, HttpMethod.POST, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() == null)
				{
					// Only a post with no error closes the screen. On an error the screen stays
					// open, so the button can be tapped again.
					activity.finish();
				}
				else
				{
					showError(activity);
				}
			}
		}).executeAsync();
	}

	private static void showError(Activity activity)
	{
		GCToastUtils.showShortToast(activity, GOTextManager.from(activity).getString(50701), "ERROR_DEFAULT");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook sign-in screen answers through the host activity.
		GOFacebook.from(getActivity()).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getMetricsViewName()
	{
		// The screen that opens this one reports the share.
		return "NO_ANALYTICS";
	}
}
