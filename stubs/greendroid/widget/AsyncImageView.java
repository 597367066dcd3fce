// Stand-in for GreenDroid's AsyncImageView: an ImageView that shows a default drawable and loads the image at a
// URL in the background (here through Picasso 2.5.2).
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class AsyncImageView extends ImageView {

    private Drawable defaultDrawable;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The drawable shown while loading and when there is no image. */
    public void setDefaultImageDrawable(Drawable drawable) {
        defaultDrawable = drawable;
        setImageDrawable(drawable);
    }

    /** Loads the image at url; an empty url shows the default drawable. */
    public void setUrl(String url) {
        Picasso picasso = Picasso.with(getContext());
        if (TextUtils.isEmpty(url)) {
            picasso.cancelRequest(this);
            setImageDrawable(defaultDrawable);
        } else {
            picasso.load(url).placeholder(defaultDrawable).into(this);
        }
    }
}
