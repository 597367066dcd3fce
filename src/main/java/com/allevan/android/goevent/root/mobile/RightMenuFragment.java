package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * The right menu: a bar of segments over the page of the active one. Segment 0 is the favourites
 * (GOFavoritesFragment); each page gets this menu's arguments. The menu also signs in to Facebook for its pages and
 * receives the activity's results (the Facebook sign-in's among them).
 */
public class RightMenuFragment extends Fragment {

    /** The pages by segment, and their titles. */
    private static final Class<?>[] PAGES = {GOFavoritesFragment.class};
    /**
     * Titles line up with PAGES by index, one text id per page, read through GOTextManager.
     */
    private static final int[] PAGE_TITLES = {100103};

    private ViewGroup segments;
    private GORightMenuSubFragment activePage;
    /**
     * -1 means no segment has been shown yet; onViewCreated then falls back to segment 0.
     */
    private int activeSegment = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.right_menu, container, false);
        segments = (ViewGroup) view.findViewById(R.id.right_menu_segments);
        for (int i = 0; i < PAGES.length; i++) {
            final int segment = i;
            // Inflated without attaching so the view takes its layout params from segments; it is
            // added below, one per page in PAGES order.
            TextView segmentView = (TextView) inflater.inflate(R.layout.right_menu_segment, segments, false);
            segmentView.setText(GOTextManager.from(getContext()).getString(PAGE_TITLES[i]));
            segmentView.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
            segmentView.setBackground(GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(false));
            segmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveFragment(segment);
                }
            });
            segments.addView(segmentView);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment keeps activeSegment when only its view is rebuilt, so the same segment
        // comes back.
        setActiveFragment(activeSegment < 0 ? 0 : activeSegment);
    }

    /** Shows the segment's page, or tells the page shown that it is shown again. */
    public void setActiveFragment(int segment) {
        // The same segment with its page still attached gets no new page, only onPageChanged; a
        // page no longer added is built again.
        if (segment == activeSegment && activePage != null && activePage.isAdded()) {
            activePage.onPageChanged();
            return;
        }
        try {
            // Each page class needs a public no-argument constructor and must be a
            // GORightMenuSubFragment; an index outside PAGES throws
            // ArrayIndexOutOfBoundsException.
            activePage = (GORightMenuSubFragment) PAGES[segment].getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every page gets the menu's own arguments.
        activePage.setArguments(getArguments());
        activeSegment = segment;
        // Allows a switch after the state is saved without throwing; such a switch may be missing
        // after a restore.
        getChildFragmentManager().beginTransaction().replace(R.id.right_menu_page, activePage).commitAllowingStateLoss();
        // Child i is segment i because the segment views were added in PAGES order.
        for (int i = 0; i < segments.getChildCount(); i++) {
            segments.getChildAt(i).setSelected(i == segment);
        }
    }

    /**
     * Tells the shown page it is visible again; does nothing before a page is attached.
     */
    public void onOpen() {
        if (activePage != null && activePage.isAdded()) {
            activePage.onPageChanged();
        }
    }

    /** The pages keep what they show while the menu is closed. */
    public void onClosed() {
    }

    /** The user's first favourite was added from a detail screen: the page shows it. */
    public void onFirstComplexFavoriteAdded() {
        if (activePage != null && activePage.isAdded()) {
            activePage.refresh();
        }
    }

    /** Signs in to Facebook; the pages hear of it through their Facebook and account listeners. */
    public void loginFacebook() {
        GOFacebook facebook = GOFacebook.from(getActivity());
        facebook.execute(getActivity(), new GOFacebook.FacebookSessionTask(facebook) {
            @Override
            public void sessionOpened(Context context) {
            }

            @Override
            public void sessionClosed(Context context) {
            }

            @Override
            public void permissionsEnsured(Context context) {
            }

            @Override
            public void permissionsDenied(Context context) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to GOFacebook so a sign-in started from this activity can finish.
        GOFacebook.from(getActivity()).onActivityResult(requestCode, resultCode, data);
    }
}
