/*
 * Paints a bitmap through a shader into a circle fitted to the drawable's bounds; the intrinsic
 * size reports the square side given at construction.
 */
package com.allevan.android.goevent.gcframework.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn as a disc: the bitmap is scaled to fill the drawable's bounds (size x size pixels unless bounds
 * are set otherwise) and cut to the largest circle they hold.
 */
public class RoundDrawable extends Drawable {

    private final Bitmap bitmap;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public RoundDrawable(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        this.size = size;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        Matrix matrix = new Matrix();
        // The scale is per axis, so the bitmap fills the bounds even when their aspects differ: a
        // 200x100 bitmap in 50x50 bounds gets scales 0.25 and 0.5 and is squeezed horizontally.
        matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        // Shader coordinates are canvas coordinates, so the matrix is moved to the bounds' corner
        // to keep the image under the circle.
        matrix.postTranslate(bounds.left, bounds.top);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Until bounds are set they are empty, so the radius is zero and nothing is drawn.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
