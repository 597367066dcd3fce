/*
 * Reads a GOFilterList from the arguments, uses its subtitle as the activity title, and builds a
 * ListView in code over its items. Cells are plain TextViews made by newCell and reused by the
 * adapter. A tap sets the picked item on the same list object, returns that list as the activity
 * result and finishes the activity.
 */
package com.allevan.android.goevent.goframework.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;

/**
 * Lists a filter list's items (ARGS_FILTER_LIST), each with its colour unless ARGS_NO_COLOR_VIEW, the
 * picked one in bold. A tap picks the item and finishes with RESULT_OK and the list, under the same
 * extra.
 */
public class GOFilterPickerFragment extends GOFragment {

    public static final String ARGS_FILTER_LIST = "com.allevan.android.goevent.goframework.args.ARGS_FILTER_LIST";
    public static final String ARGS_NO_COLOR_VIEW = "com.allevan.android.goevent.goframework.args.ARGS_NO_COLOR_VIEW";

    private GOFilterList filterList;

    @Override
    public String getMetricsViewName() {
        return "NO_ANALYTICS";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so the adapter and the click listener work on the same list instance.
        filterList = (GOFilterList) getArguments().getSerializable(ARGS_FILTER_LIST);
        final boolean noColorView = getArguments().getBoolean(ARGS_NO_COLOR_VIEW);
        getActivity().setTitle(filterList.getSubtitle());

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return filterList.getItems().size();
            }

            @Override
            public Object getItem(int position) {
                return filterList.getItems().get(position);
            }

            @Override
            public long getItemId(int position) {
                // Items carry no ids of their own, so the position serves as one.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every cell comes from newCell, so a recycled view is always a TextView.
                TextView cell = convertView != null ? (TextView) convertView : newCell();
                Object item = getItem(position);
                cell.setText(item instanceof GOTagManager.Tag ? ((GOTagManager.Tag) item).getText() : String.valueOf(item));
                // The picked item is matched with equals, so no cell is bold while currentItem is
                // null.
                cell.setTypeface(item.equals(filterList.getCurrentItem()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // The swatch is reset to null for every cell, so a recycled cell never keeps an
                // earlier item's colour.
                ColorDrawable swatch = null;
                if (!noColorView && item instanceof GOTagManager.Tag && !TextUtils.isEmpty(((GOTagManager.Tag) item).getColor())) {
                    swatch = new ColorDrawable(Color.parseColor(((GOTagManager.Tag) item).getColor()));
                    // A square swatch sized to the text, for example a 42 px text size gives a 42
                    // by 42 square.
                    int size = (int) cell.getTextSize();
                    swatch.setBounds(0, 0, size, size);
                }
                cell.setCompoundDrawables(swatch, null, null, null);
                return cell;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filterList.setCurrentItem(filterList.getItems().get(position));
                // The answer uses the same extra key as the input, so the caller reads back the
                // list with its new current item.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ARGS_FILTER_LIST, filterList));
                getActivity().finish();
            }
        });
        return listView;
    }

    private TextView newCell() {
        TextView cell = new TextView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.cell_padding);
        cell.setPadding(padding, padding, padding, padding);
        cell.setCompoundDrawablePadding(padding);
        // Text and background are each given a normal and a pressed colour by name.
        cell.setTextColor(GOColorManager.from(getActivity()).getColorStateList("list_cell_title", "list_cell_text_pressed"));
        GCViewUtils.setBackground(cell, GOColorManager.from(getActivity()).getStateListColorDrawable("transparent", "list_cell_pressed"));
        return cell;
    }
}
