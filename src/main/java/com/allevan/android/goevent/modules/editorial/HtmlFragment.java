package com.allevan.android.goevent.modules.editorial;

import android.os.Bundle;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

/**
 * Shows an HTML content text: the HTML given under ARGS_CONTENT, or else the content text whose id is ARGS_ID.
 */
public class HtmlFragment extends WebContentFragment {

    public static final String ARGS_ID = "com.allevan.android.goevent.extra.ID";

    /** The arguments showing the content text contentId. */
    public static Bundle createArgs(int contentId) {
        // Only the id is stored; getWebContent looks the text up when the page is shown.
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, contentId);
        return args;
    }

    @Override
    protected String getWebContent() {
        String content = super.getWebContent();
        // The text is looked up by id only when the superclass gave no HTML and the arguments hold
        // ARGS_ID.
        if (content == null && getArguments() != null && getArguments().containsKey(ARGS_ID)) {
            content = GOTextManager.from(getContext()).getString(getArguments().getInt(ARGS_ID), 4, getContext());
        }
        return content;
    }
}
