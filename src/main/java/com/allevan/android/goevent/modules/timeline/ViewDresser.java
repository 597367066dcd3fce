package com.allevan.android.goevent.modules.timeline;

import android.view.View;
import android.view.ViewGroup;

/**
 * Fill the views of the timeline with their data.
 */
public interface ViewDresser {

    /**
     * Fills a content cell: afterInflateView once, when its view is inflated, then dressView.
     */
    interface ContentDresser {

        /**
         * position gives the row and the item within it. In AbsContentAdapter, convertView is
         * always a freshly inflated view.
         */
        void dressView(CompoundIndex position, Object content, View convertView, ViewGroup parent);

        void afterInflateView(View view, Object content);
    }

    /**
     * Fills a row or column header view.
     */
    interface HeaderDresser {

        /**
         * position is the header's index in the adapter's data.
         */
        void dressView(int position, Object header, View view);
    }
}
