/*
 * Switches a frame between its own child views and a placeholder column of image, spinner, title
 * and subtitle that it builds itself. Each setter stores a value and calls refresh, which
 * recomputes all visibility and text from the current state and stored values, so setters may be
 * called in any order. Content children are shown or hidden only during refresh, which also runs
 * once the layout's children are inflated.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A view that shows one of four states: its content (its own child views), an empty placeholder, an error
 * placeholder, or a loading indicator. The placeholders show a design image, a title and a subtitle.
 */
public class StatefulView extends FrameLayout {

    /**
     * The values are only distinct ints; setState takes any int, and one not listed here shows the
     * placeholder with no spinner, text or image.
     */
    public static final int STATE_CONTENT = 666;
    public static final int STATE_EMPTY = 667;
    public static final int STATE_ERROR = 668;
    public static final int STATE_LOADING = 669;

    private LinearLayout placeholder;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Starts as content, so a freshly inflated view shows its children until another state is set.
     */
    private int state = STATE_CONTENT;
    private String loadingText;
    private String emptyTitle;
    private String emptySubtitle;
    private String emptyImage;
    private String errorTitle;
    private String errorSubtitle;
    private String errorImage;

    public StatefulView(Context context) {
        super(context);
        init(context);
    }

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatefulView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the placeholder as the frame's first child; refresh tells it apart from content
     * children by identity, so the content loop skips it.
     */
    private void init(Context context) {
        GOColorManager colors = GOColorManager.from(context);
        placeholder = new LinearLayout(context);
        placeholder.setOrientation(LinearLayout.VERTICAL);
        placeholder.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.cell_padding);
        placeholder.setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        imageView.setId(R.id.stateful_view_image);
        placeholder.addView(imageView);

        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.stateful_view_progress);
        progressBar.setIndeterminate(true);
        placeholder.addView(progressBar);

        titleView = new TextView(context);
        titleView.setId(R.id.stateful_view_title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(colors.getColor("text"));
        placeholder.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setId(R.id.stateful_view_subtitle);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(colors.getColor("list_cell_text"));
        placeholder.addView(subtitleView);

        // As wide as the frame and centred in it; the refresh that follows hides it, since the
        // state is still content.
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        refresh();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content children from the layout are now in: show or hide them for the current state.
        refresh();
    }

    public void setState(int state) {
        this.state = state;
        refresh();
    }

    public void setLoadingText(String text) {
        loadingText = text;
        refresh();
    }

    public void setEmptyTitle(String title) {
        emptyTitle = title;
        refresh();
    }

    public void setEmptySubtitle(String subtitle) {
        emptySubtitle = subtitle;
        refresh();
    }

    public void setErrorTitle(String title) {
        errorTitle = title;
        refresh();
    }

    public void setErrorSubtitle(String subtitle) {
        errorSubtitle = subtitle;
        refresh();
    }

    /** The design image of the empty state; null for none. */
    public void setEmptyImageResource(String designImage) {
        emptyImage = designImage;
        refresh();
    }

    /** The design image of the empty and error states; null for none. */
    public void setImageResources(String designImage) {
        // Stores the error image here and lets setEmptyImageResource store the empty image and
        // refresh once for both.
        errorImage = designImage;
        setEmptyImageResource(designImage);
    }

    private void refresh() {
        // Children added after the last refresh keep their own visibility until the next setter
        // call.
        boolean content = state == STATE_CONTENT;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != placeholder) {
                child.setVisibility(content ? VISIBLE : GONE);
            }
        }
        placeholder.setVisibility(content ? GONE : VISIBLE);
        // Loading sets no subtitle or image below, so that state shows at most the spinner and
        // loadingText.
        progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);

        // These stay null in the content state, so the hidden placeholder's texts and image are
        // cleared too.
        String title = null;
        String subtitle = null;
        String image = null;
        if (state == STATE_LOADING) {
            title = loadingText;
        } else if (state == STATE_EMPTY) {
            title = emptyTitle;
            subtitle = emptySubtitle;
            image = emptyImage;
        } else if (state == STATE_ERROR) {
            title = errorTitle;
            subtitle = errorSubtitle;
            image = errorImage;
        }
        show(titleView, title);
        show(subtitleView, subtitle);
        // The image view is hidden whenever no drawable results, whether the name is null or the
        // lookup gives null.
        Drawable drawable = image == null ? null : GOImageManager.from(getContext()).getDesignDrawable(image);
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the view, so an unset title or subtitle takes no space in
        // the column.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
