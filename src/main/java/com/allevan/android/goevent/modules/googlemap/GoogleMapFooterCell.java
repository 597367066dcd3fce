/*
 * Builds a list-style cell in code, laid out left to right: an image, a text column with title and
 * subtitle, and a frame that holds one accessory view. The constructor creates the three parts in
 * that order and ends in photo mode. Callers then set the texts, swap the accessory, and either
 * pick a mode and load an image into getImageView or hide the image.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * The map footer's cell: an image (a venue photo, or a tag icon or friend picture, smaller), the title
 * and subtitle, and an accessory view on the right.
 */
public class GoogleMapFooterCell extends LinearLayout {

    public enum ImageMode {
        Photo, Tag
    }

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final FrameLayout rightAccessory;

    public GoogleMapFooterCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One padding value serves for all four sides of the cell and for the text column's left
        // and right sides, so the texts sit one padding away from both the image and the
        // accessory.
        int padding = getResources().getDimensionPixelSize(R.dimen.cell_padding);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        addView(imageView);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Each text colour is a state list built by the colour manager from two named theme
        // colours; the subtitle uses the same second colour as the title.
        titleView.setTextColor(GOColorManager.from(context).getColorStateList("list_cell_title", "list_cell_text_pressed"));
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(GOColorManager.from(context).getColorStateList("list_cell_text", "list_cell_text_pressed"));
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the width the image and accessory leave,
        // so a long title stays inside its column and does not push the accessory off the cell.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightAccessory = new FrameLayout(context);
        addView(rightAccessory);

        // Gives the image a size and scale type before any caller sets a drawable.
        setImageMode(ImageMode.Photo);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
        // A null or empty subtitle is set to GONE, so only the title remains in the vertically
        // centred column.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public void setRightAccessoryView(View view) {
        // The frame only ever holds the latest accessory, because the previous one is removed
        // first.
        rightAccessory.removeAllViews();
        rightAccessory.addView(view);
    }

    /**
     * Shows the image, as a photo (cropped, larger) or an icon (whole, smaller); the previous image is
     * cleared.
     */
    public void setImageMode(ImageMode mode) {
        int size = getResources().getDimensionPixelSize(mode == ImageMode.Photo ? R.dimen.map_footer_photo_size : R.dimen.map_footer_tag_size);
        imageView.setLayoutParams(new LayoutParams(size, size));
        imageView.setScaleType(mode == ImageMode.Photo ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The drawable is cleared here, so an image must be set after the mode is chosen, not
        // before.
        imageView.setImageDrawable(null);
        // Undoes hideImageView, so choosing a mode always shows the image again.
        imageView.setVisibility(VISIBLE);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void hideImageView() {
        // GONE rather than INVISIBLE, so the text column grows into the image's space.
        imageView.setVisibility(GONE);
    }
}
