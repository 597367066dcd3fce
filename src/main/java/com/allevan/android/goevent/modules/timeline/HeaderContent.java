package com.allevan.android.goevent.modules.timeline;

/**
 * A row or column header of the timeline: the id of what it heads (a venue id, or an hour as
 * milliseconds) and its label.
 */
public class HeaderContent {

    /**
     * A venue id or an hour in milliseconds; either must fit in an int.
     */
    public final int id;
    public final String label;

    public HeaderContent(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
