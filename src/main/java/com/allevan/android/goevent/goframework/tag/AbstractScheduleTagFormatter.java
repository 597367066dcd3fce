package com.allevan.android.goevent.goframework.tag;

/**
 * Tag formatters of schedule screens tell their screen once their tag list is ready.
 */
public abstract class AbstractScheduleTagFormatter {

    /**
     * Map tag formatters call this at the end of their constructor, after filling their tag list.
     */
    public interface OnTagFormatterListener {
        void onTagFormatterInitialized(ListTagFormatter tagFormatter);
    }
}
