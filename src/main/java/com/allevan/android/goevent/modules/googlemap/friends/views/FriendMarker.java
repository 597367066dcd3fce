/*
 * Wraps one map marker for one friend. create adds the marker at the friend's position and fills
 * it through updateFriendInfos, the same method later lists use to refresh it. A changed picture
 * address restarts a Picasso load, and its result redraws the icon. drawIcon rebuilds the icon
 * from two inputs, the selection (ring colour) and the face (loaded picture or placeholder), and
 * runs again whenever either changes.
 */
package com.allevan.android.goevent.modules.googlemap.friends.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.RoundedImageTransformation;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.model.Friend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A friend's marker at their last known position, titled with their name and how long ago they were
 * there. Its icon is their round picture in a ring ("friends_finder_marker" until the picture is
 * loaded), the ring in the theme colour while selected. The friend keeps the marker's id.
 */
public class FriendMarker {

    private final Activity activity;
    private final Marker marker;
    private Friend friend;
    /**
     * Null until the picture loads, and reset when the address changes, so drawIcon falls back to
     * the placeholder.
     */
    private Bitmap picture;
    private boolean selected;

    // Picasso keeps its targets weakly: the marker keeps the one loading its picture.
    private final Target pictureTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            picture = bitmap;
            drawIcon();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private FriendMarker(Activity activity, Marker marker) {
        this.activity = activity;
        this.marker = marker;
    }

    public static FriendMarker create(Activity activity, GoogleMap map, Friend friend) {
        // Anchor (0.5, 0.5) centres the round icon on the position.
        FriendMarker friendMarker = new FriendMarker(activity, map.addMarker(new MarkerOptions().position(friend.getPosition()).anchor(0.5f, 0.5f)));
        friendMarker.updateFriendInfos(friend);
        return friendMarker;
    }

    public String getId() {
        return marker.getId();
    }

    public Marker getMarker() {
        return marker;
    }

    public Friend getFriend() {
        return friend;
    }

    /**
     * Moves the marker to the friend's new data and gives the friend the marker's id.
     */
    public void updateFriendInfos(Friend friend) {
        // Reload only on the first call or when the address differs: TextUtils.equals treats two
        // nulls as equal, so a friend whose address is unchanged keeps the loaded bitmap.
        boolean newPicture = this.friend == null || !TextUtils.equals(this.friend.getPicture(), friend.getPicture());
        this.friend = friend;
        friend.setMarkerId(getId());
        // A friend without a position leaves the marker where it was.
        if (friend.getPosition() != null) {
            marker.setPosition(friend.getPosition());
        }
        marker.setTitle(friend.getName());
        marker.setSnippet(GCDateUtils.friendFinderLastLocationIntervalFromNow(activity, friend.getLastLocationUpdateDate()));
        if (newPicture) {
            // Clearing before the redraw shows the placeholder while the new picture loads.
            picture = null;
            drawIcon();
            if (!TextUtils.isEmpty(friend.getPicture())) {
                Picasso.with(activity).load(friend.getPicture()).transform(new RoundedImageTransformation()).into(pictureTarget);
            }
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // Z index 3 draws the selected marker above the others, which are at 0.
        marker.setZIndex(selected ? 3 : 0);
        drawIcon();
    }

    private void drawIcon() {
        int size = activity.getResources().getDimensionPixelSize(R.dimen.friends_finder_marker_size);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(GOColorManager.from(activity).getColor(selected ? "menubar_global" : "white"));
        // The full disc in the ring colour is drawn first, and the face covers it except for a
        // border of size/12. For example, size 96 gives border 8 and a face drawn from 8 to 88.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, ring);
        Bitmap face = picture != null ? picture : GOImageManager.from(activity).getDesignBitmap("friends_finder_marker");
        // With neither a picture nor a design bitmap, the icon is just the coloured disc.
        if (face != null) {
            int border = size / 12;
            canvas.drawBitmap(face, null, new android.graphics.Rect(border, border, size - border, size - border), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
    }
}
