// Stand-in for GreenDroid's ImageCache: one in-memory LRU of bitmaps by URL, sized by bytes.
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * The context is ignored here, while GreenDroid takes the cache from the application.
     */
    public static synchronized ImageCache from(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void flush() {
        cache.evictAll();
    }
}
