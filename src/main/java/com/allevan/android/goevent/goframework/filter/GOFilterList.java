package com.allevan.android.goevent.goframework.filter;

import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOTagManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a filter picker offers: a title (shown while nothing is picked), a subtitle (the prompt), the
 * items and the one picked (null for none). Travels in intents, so its items are Serializable.
 */
public class GOFilterList implements Serializable {

    private final String title;
    private final String subtitle;
    private final ArrayList<Object> items;
    /**
     * The only mutable field: the picker sets it and sends the whole list back.
     */
    private Object currentItem;

    public GOFilterList(String title, String subtitle, List items) {
        this.title = title;
        this.subtitle = subtitle;
        // Copies the caller's list, so later changes to it do not reach this one. Every item must
        // be Serializable for the list to travel in an intent.
        this.items = new ArrayList<Object>(items);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<Object> getItems() {
        // The internal list itself is returned, so changes to it change this filter list.
        return items;
    }

    public Object getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(Object currentItem) {
        this.currentItem = currentItem;
    }

    /**
     * True when an item has a colour to show (tags with a colour).
     */
    public boolean getDisplayItemColor() {
        for (Object item : items) {
            // Only GOTagManager.Tag items can carry a colour; other items never make this true.
            if (item instanceof GOTagManager.Tag && !TextUtils.isEmpty(((GOTagManager.Tag) item).getColor())) {
                return true;
            }
        }
        return false;
    }
}
