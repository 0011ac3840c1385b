/*
 * An ImageSpan that keeps its drawable through a weak reference and centres it vertically in the
 * line. When the reference is empty or has been cleared, getCachedDrawable asks getDrawable again
 * and stores the result. getSize widens the line's font metrics so a drawable taller than the text
 * fits, and returns the drawable's right bound as the span's width. draw then shifts the canvas so
 * the drawable sits in the middle of the line box.
 */
package pro.ralbera.app.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CachedImageSpan extends ImageSpan {
    private WeakReference<Drawable> drawableRef;
    private int lastPadding, lastAlignment = 0;

    public CachedImageSpan(Drawable d) {
        super(d);
    }

    /**
     * Returns the referenced drawable, or calls getDrawable and wraps the result in a new weak
     * reference when none is held or it has been collected.
     */
    protected Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;
        if (wr != null)
            d = wr.get();
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }
        return d;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint)
    {
        Drawable b = getCachedDrawable();
        // The translate is undone by restore, so text drawn after the span is not shifted.
        canvas.save();
        // Centres the drawable in the line box: the line top plus half of the space left below it
        // after its bounds. Example: top 40, bottom 100, bounds bottom 40 gives a shift of 50.
        float transY = top + (bottom - top - b.getBounds().bottom) / 2.0F;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm)
    {
        Drawable d = getCachedDrawable();
        // With no drawable, an empty Rect gives a width of 0 and leaves the metrics unchanged.
        Rect rect = d != null ?
                d.getBounds() : new Rect();
        if (fm != null && paint != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            if (pfm != null) {
                int lineHeight = pfm.bottom - pfm.top;
                // Example: text top -20, bottom 5 gives lineHeight 25; a drawable bottom of 45
                // gives drHeight 20 and fmHeight 10, so ascent and top move up by 10 and descent
                // and bottom move down by 10.
                int drHeight = rect.bottom - lineHeight;
                // Metrics are only enlarged; a drawable shorter than the text leaves fm untouched.
                if (lineHeight > 0 && drHeight > 0) {
                    int fmHeight = drHeight / 2;
                    fm.ascent = pfm.ascent - fmHeight;
                    fm.descent = pfm.descent + fmHeight;
                    fm.top = pfm.top - fmHeight;
                    fm.bottom = pfm.bottom + fmHeight;
                }
            }
        }
        return rect.right;
    }
}
