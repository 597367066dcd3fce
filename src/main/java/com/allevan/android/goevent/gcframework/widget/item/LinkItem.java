/*
 * Describes a list row by a label and a design icon name, and supplies the text view that draws it
 * for the greendroid list framework. newView only creates the view; prepareItemView applies the
 * fixed padding, gravity, text size and colours, and setObject binds a given item's label and
 * icon, replacing what was there, so one view can show different items in turn.
 */
package com.allevan.android.goevent.gcframework.widget.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * A link row (a label after a design icon) of lists and detail screens; what the link opens is the caller's
 * business (e.g. the item's tag).
 */
public class LinkItem extends Item {

    public final String label;
    public final String designIcon;

    public LinkItem(String label, String designIcon) {
        this.label = label;
        this.designIcon = designIcon;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new LinkItemView(context);
    }

    /** The view of a LinkItem. */
    public static class LinkItemView extends TextView implements ItemView {

        public LinkItemView(Context context) {
            super(context);
        }

        @Override
        public void prepareItemView() {
            int padding = getResources().getDimensionPixelSize(R.dimen.cell_padding);
            setPadding(padding, padding, padding, padding);
            setCompoundDrawablePadding(padding);
            setGravity(Gravity.CENTER_VERTICAL);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The text colour is a state list built from two named colours, so it can change with
            // the row's state rather than being fixed.
            setTextColor(GOColorManager.from(getContext()).getColorStateList("list_cell_title", "list_cell_text_pressed"));
        }

        @Override
        public void setObject(Item item) {
            // Expects a LinkItem; any other item type fails this cast.
            LinkItem link = (LinkItem) item;
            setText(link.label);
            setCompoundDrawablesWithIntrinsicBounds(GOImageManager.from(getContext()).getDesignDrawable(link.designIcon), null, null, null);
        }
    }
}
