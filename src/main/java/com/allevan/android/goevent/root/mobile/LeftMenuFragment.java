/*
 * Builds the left menu as a ListView whose rows are the registry's feature slugs that have an
 * entry in TITLES, kept in registry order. Each row shows the text that GOTextManager returns for
 * its slug's id, and a tap hands the slug to the feature listener. On view creation the menu
 * reports its width to the width listener, so both listeners must be set before onCreateView for
 * them to be used. The active flag tracks whether the menu counts as shown; it is driven by
 * opening and closing the menu as well as by the fragment's own active and inactive calls.
 */
package com.allevan.android.goevent.root.mobile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The left menu: the features of the registry (FeatureHelper) in its order, each under its title text; a feature
 * without a title (one that needs a parameter, e.g. "url/...") is not listed. Its width is the width of the design
 * image "leftmenu_background" drawn behind it.
 */
public class LeftMenuFragment extends GOFragment {

    public interface OnLeftMenuWidthComputedListener {
        void onLeftMenuWidthComputed(int width);
    }

    public interface OnLeftMenuFeatureSelected {
        void onLeftMenuFeatureSelected(String slugId);
    }

    /** The title text of each feature that the menu lists. */
    private static final Map<String, Integer> TITLES = new HashMap<>();

    static {
        // Maps each slug to the text id passed to GOTextManager.getString; a slug absent from this
        // map is left out of the menu.
        TITLES.put("discover", 100110);
        TITLES.put("shows", 100111);
        TITLES.put("maps", 100112);
        TITLES.put("radio", 100113);
        TITLES.put("playlist", 100114);
        TITLES.put("infos", 100115);
        TITLES.put("videos", 100116);
        TITLES.put("qrcode", 100117);
        TITLES.put("musicrecommender", 100118);
    }

    private OnLeftMenuWidthComputedListener widthListener;
    private OnLeftMenuFeatureSelected featureListener;
    /**
     * Set by onFragmentActive and cleared by onFragmentInactive, whether those calls come from the
     * fragment lifecycle or from onOpen and onClosed.
     */
    private boolean active;

    public void setOnWidthComputedListener(OnLeftMenuWidthComputedListener listener) {
        widthListener = listener;
    }

    public void setOnFeatureClickListener(OnLeftMenuFeatureSelected listener) {
        featureListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Filters in registry order; a slug appears in the list as many times as it occurs in
        // FeatureHelper.getFeatures.
        List<String> slugs = new ArrayList<>();
        for (String slug : FeatureHelper.getFeatures()) {
            if (TITLES.containsKey(slug)) {
                slugs.add(slug);
            }
        }

        ListView list = new ListView(getActivity());
        list.setDivider(null);
        // The design drawable may be null; the width reported below then falls back to the
        // dimension resource.
        Drawable background = GOImageManager.from(getActivity()).getDesignDrawable("leftmenu_background");
        list.setBackground(background);
        // The rows are the slugs, each shown as its title.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.left_menu_cell, slugs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // left_menu_cell must inflate to a TextView, since the view returned by
                // ArrayAdapter is cast to one; its default text is then replaced by the slug's
                // title.
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setText(GOTextManager.from(getContext()).getString(TITLES.get(getItem(position))));
                cell.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("overlay_text"));
                return cell;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (featureListener != null) {
                    // The row item is the slug itself, so the listener receives the slug, not the
                    // title.
                    featureListener.onLeftMenuFeatureSelected((String) parent.getItemAtPosition(position));
                }
            }
        });

        // Reported on every view creation. A background 300 px wide gives 300, whatever the
        // dimension resource says.
        if (widthListener != null) {
            widthListener.onLeftMenuWidthComputed(background != null ? background.getIntrinsicWidth()
                    : getResources().getDimensionPixelSize(R.dimen.left_menu_width));
        }
        return list;
    }

    @Override
    public void onFragmentActive() {
        super.onFragmentActive();
        active = true;
    }

    @Override
    public void onFragmentInactive() {
        super.onFragmentInactive();
        active = false;
    }

    /** The menu was opened. */
    public void onOpen() {
        // Opening and closing the menu go through the same hooks as the fragment lifecycle, so the
        // active flag and the superclass handling follow the menu's visibility.
        onFragmentActive();
    }

    /** The menu was closed. */
    public void onClosed() {
        onFragmentInactive();
    }

    public void activateFragmentIfInactive() {
        // Avoids a second onFragmentActive call when the menu is already active.
        if (!active) {
            onFragmentActive();
        }
    }

    @Override
    public String getMetricsViewName() {
        return "/leftmenu";
    }
}
