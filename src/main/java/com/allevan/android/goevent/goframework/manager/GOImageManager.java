package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Images of the app. Design images by name: "images/<name>.png" in the files directory (the over-the-air images
 * package) first, then in the bundled assets; null when neither has it. Schedule photos by photo suffix, loaded
 * in the background from GOWebServiceUtils.S3_IMAGE_SCHEDULE.
 */
public class GOImageManager {

    private static final String logTag = GOImageManager.class.getSimpleName();

    /**
     * Shared by every manager instance, because the manager itself is made anew on each call. It
     * is built once, under the class lock, on the first photo load.
     */
    private static Picasso picasso;

    private final Context context;

    private GOImageManager(Context context) {
        this.context = context;
    }

    /** The manager keeps no state of its own (photo loading is shared), so it is made on each call. */
    public static GOImageManager from(Context context) {
        // The application context, so neither the manager nor the Picasso instance built from it
        // holds on to an activity.
        return new GOImageManager(context.getApplicationContext());
    }

    // Design images ---------------------------------------------------------------------------------------------------

    public Bitmap getDesignBitmap(String name) {
        // A null or empty name gives null, and "images/.png" is never looked up.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String path = "images/" + name + ".png";
        // The files directory is checked first, so an over-the-air image replaces the bundled
        // image of the same name.
        File file = new File(context.getFilesDir(), path);
        if (file.isFile()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        // A missing asset throws on open and gives null. An undecodable file also gives null, from
        // BitmapFactory.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public Drawable getDesignDrawable(String name) {
        Bitmap bitmap = getDesignBitmap(name);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The design image tinted pressedColor when pressed, normalColor otherwise (theme colour names). */
    public Drawable getDesignColoredDrawable(String name, String pressedColor, String normalColor) {
        // The disabled state reuses the normal colour. SRC_ATOP tints only the image's opaque
        // pixels and keeps its transparency.
        return getDesignColoredDrawable(name, pressedColor, normalColor, normalColor, PorterDuff.Mode.SRC_ATOP);
    }

    /** The design image tinted with mode: pressedColor when pressed, disabledColor when disabled, normalColor otherwise. */
    public Drawable getDesignColoredDrawable(String name, String pressedColor, String normalColor, String disabledColor, PorterDuff.Mode mode) {
        Bitmap bitmap = getDesignBitmap(name);
        if (bitmap == null) {
            return null;
        }
        // StateListDrawable uses the first state set that matches. So pressed wins over disabled,
        // and the empty set, which matches every state, must stay last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, tinted(bitmap, pressedColor, mode));
        drawable.addState(new int[] {-android.R.attr.state_enabled}, tinted(bitmap, disabledColor, mode));
        drawable.addState(new int[] {}, tinted(bitmap, normalColor, mode));
        return drawable;
    }

    /**
     * Each state gets its own BitmapDrawable over the same bitmap, so each can carry its own
     * colour filter.
     */
    private Drawable tinted(Bitmap bitmap, String colorName, PorterDuff.Mode mode) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setColorFilter(new PorterDuffColorFilter(GOColorManager.from(context).getColor(colorName), mode));
        return drawable;
    }

    /** The design image in its own colours, tinted "autocolor_pressed" when pressed. */
    public Drawable getDesignAutocoloredDrawable(String name) {
        return new AutoColorDrawable(context, name);
    }

    /** A background of theme colours: pressedColor when pressed, normalColor otherwise. */
    public Drawable getStateListDrawable(String normalColor, String pressedColor) {
        return GOColorManager.from(context).getStateListColorDrawable(normalColor, pressedColor);
    }

    // Schedule photos -------------------------------------------------------------------------------------------------

    public void setThumbnailImage(ImageView imageView, int objectType, int objectId, String photoSuffix) {
        loadPhoto(imageView, photoSuffix);
    }

    public void setDetailViewImage(ImageView imageView, int objectType, int objectId, String photoSuffix) {
        loadPhoto(imageView, photoSuffix);
    }

    public void setDiscoverImage(ImageView imageView, int objectType, int objectId, String photoSuffix) {
        loadPhoto(imageView, photoSuffix);
    }

    /** Loads the photo of photoSuffix into imageView, replacing a load still running there; no suffix clears it. */
    private void loadPhoto(ImageView imageView, String photoSuffix) {
        Picasso picasso = getPicasso();
        if (TextUtils.isEmpty(photoSuffix)) {
            // Cancel first, or a load still running for an earlier suffix would fill the view
            // after it was cleared.
            picasso.cancelRequest(imageView);
            imageView.setImageDrawable(null);
        } else {
            // The suffix fills the format placeholder of S3_IMAGE_SCHEDULE. Picasso cancels any
            // earlier load into the same view.
            picasso.load(String.format(GOWebServiceUtils.S3_IMAGE_SCHEDULE, photoSuffix)).into(imageView);
        }
    }

    private Picasso getPicasso() {
        synchronized (GOImageManager.class) {
            // Photos load through GOWebServiceUtils.openConnection instead of the downloader's own
            // connections.
            if (picasso == null) {
                // Photos come from the app's own web service, so they are fetched through its connections.
                picasso = new Picasso.Builder(context).downloader(new UrlConnectionDownloader(context) {
                    @Override
                    protected HttpURLConnection openConnection(Uri uri) throws IOException {
                        return GOWebServiceUtils.openConnection(uri.toString());
                    }
            }).build();
            }
            return picasso;
        }
    }

    /** Downloads the image at url, blocking; null on failure. Not on the main thread. */
    public static Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection connection = GOWebServiceUtils.openConnection(url);
            // The stream is closed before the connection is disconnected. A body that is not an
            // image gives null.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(logTag, "Error downloading " + url, e);
            return null;
        }
    }
}
