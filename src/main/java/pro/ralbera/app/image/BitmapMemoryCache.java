package pro.ralbera.app.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

import pro.ralbera.app.ui.drawable.RecyclingBitmapDrawable;

public class BitmapMemoryCache {
    private static volatile BitmapMemoryCache instance;
    private LruCache<String, BitmapDrawable> lruCache;

    private BitmapMemoryCache(Context context) {
        this(context, 0.15f);
    }

    private BitmapMemoryCache(Context context, float maxSizePercent) {
        // The fraction must lie in [0.01, 0.8] inclusive, otherwise construction throws.
        if (maxSizePercent < 0.01f || maxSizePercent > 0.8f) {
            throw new IllegalArgumentException("getInstance - memory cache size percent must be between 0.01 and 0.8 (inclusive)");
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int memoryClass;
        // The large memory class is used only when the manifest requests a large heap, and only
        // from API 11, where getLargeMemoryClass exists.
        boolean useLargeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        if (useLargeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = am.getLargeMemoryClass();
        } else {
            memoryClass = am.getMemoryClass();
        }

        // Cache size in KB, the unit sizeOf weighs entries in: memory class (MB) times the
        // requested fraction
        int size = Math.round(memoryClass * 1024 * maxSizePercent);
        createCache(size);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(BitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Double-checked locking relies on the volatile field. Only the first caller's context is
     * read, and it is not retained afterwards.
     */
    public static BitmapMemoryCache getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapMemoryCache.class) {
                // Double check locking
                if (instance == null) {
                    instance = new BitmapMemoryCache(context);
                }
            }
        }
        return instance;
    }

    private void createCache(int size) {
        lruCache = new LruCache<String, BitmapDrawable>(size) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // Weights are whole KB, rounded down but never 0, so tiny bitmaps still count. For
                // example, a 100x100 ARGB_8888 bitmap is 40000 bytes, giving a weight of 39.
                int bitmapSize = getBitmapSize(bitmap) / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }

            /**
             * Notify the removed entry that is no longer being cached
             */
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // LruCache calls this on eviction, on explicit removal and when a put replaces a
                // key, so the cached flag is cleared in every case.
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    // The removed entry is a recycling drawable, so notify it
                    // that it has been removed from the memory cache
                    ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                }
            }
        };
    }

    public BitmapDrawable get(String key) {
        if (lruCache != null) {
            return lruCache.get(key);
        }
        return null;
    }

    /**
     * A null key or bitmap is silently ignored, because LruCache rejects nulls.
     */
    public void put(String key, BitmapDrawable bitmap) {
        // Add to memory cache
        if (key != null && bitmap != null && lruCache != null) {
            if (RecyclingBitmapDrawable.class.isInstance(bitmap)) {
                // The added entry is a recycling drawable, so notify it
                // that it has been added into the memory cache
                ((RecyclingBitmapDrawable) bitmap).setIsCached(true);
            }

            lruCache.put(key, bitmap);
        }
    }
}
