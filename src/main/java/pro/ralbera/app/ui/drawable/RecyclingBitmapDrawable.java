package pro.ralbera.app.ui.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that is told when a memory cache holds it, and recycles its bitmap once the
 * cache lets it go.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private boolean cached;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setIsCached(boolean isCached) {
        final boolean released = cached && !isCached;
        cached = isCached;
        final Bitmap bitmap = getBitmap();
        if (released && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
