/*
 * Draws a circular progress ring into an ImageView it holds a reference to. The setters only store
 * values; draw reads them all on every frame, and setProgressRange, start and stop invalidate the
 * view themselves. Starting posts a runnable that advances a spin angle and redraws on each tick
 * until stop removes it.
 */
package pro.ralbera.app.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A ring: a track, an arc over the progress range drawn in a sweep of the gradient colours, and
 * an optional filled circle behind it. While started, a quarter arc spins instead of the range.
 */
public class RingProgressDrawable extends Drawable implements Animatable {
    private final ImageView view;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int[] gradientColors;
    private int trackColor;
    private int backgroundColor;
    private int alpha = 255;
    private boolean drawBackground;
    private float strokeWidth;
    private float sizeRatio = 1f;
    private float progressStart;
    private float progressEnd;
    private float spinAngle;
    private boolean running;

    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // Six degrees per 16 ms tick makes one turn in 60 ticks, about a second. The
                // modulo keeps the angle between 0 and 360.
                spinAngle = (spinAngle + 6f) % 360f;
                view.invalidate();
                view.postDelayed(this, 16);
            }
        }
    };

    public RingProgressDrawable(Context context, ImageView view) {
        this.view = view;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setStrokeWidth(float dp) {
        strokeWidth = dp * density;
    }

    public void setGradientColors(int... colors) {
        gradientColors = colors;
    }

    public void setTrackColor(int color) {
        trackColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setDrawBackground(boolean draw) {
        drawBackground = draw;
    }

    public void setSizeRatio(float ratio) {
        sizeRatio = ratio;
    }

    /**
     * Start and end are fractions of the full ring, 0 at the top, clockwise.
     */
    public void setProgressRange(float start, float end) {
        progressStart = start;
        progressEnd = end;
        view.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float cx = bounds.exactCenterX();
        final float cy = bounds.exactCenterY();
        // For 200 by 100 pixel bounds, ratio 1 and a 10 px stroke, outer is 50 and radius is 45.
        // The stroke's outer edge then meets the edge of the background circle.
        final float outer = Math.min(bounds.width(), bounds.height()) * sizeRatio / 2f;
        final float radius = outer - strokeWidth / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The shader is cleared first because the gradient set for the arc on the last frame would
        // otherwise paint the background and the track.
        paint.setShader(null);
        if (drawBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            // Alpha is set after setColor, which replaces alpha as well. The track's setColor
            // below resets it, so the track takes its alpha from trackColor.
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, outer, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(trackColor);
        canvas.drawCircle(cx, cy, radius, paint);

        if (gradientColors != null && gradientColors.length > 1) {
            paint.setShader(new SweepGradient(cx, cy, gradientColors, null));
        } else if (gradientColors != null && gradientColors.length == 1) {
            paint.setColor(gradientColors[0]);
        }
        canvas.save();
        // Canvas angles start at three o'clock, so turning by -90 degrees puts 0 at the top. A
        // range of 0.25 to 0.5 then draws 90 degrees clockwise, from the right side to the bottom.
        canvas.rotate(-90f, cx, cy);
        if (running) {
            canvas.drawArc(ring, spinAngle, 90f, false, paint);
        } else {
            canvas.drawArc(ring, progressStart * 360f, (progressEnd - progressStart) * 360f, false, paint);
        }
        canvas.restore();
    }

    @Override
    public void start() {
        // The guard keeps a second start from posting a second spin loop that would double the
        // speed.
        if (!running) {
            running = true;
            view.post(spin);
        }
    }

    @Override
    public void stop() {
        running = false;
        view.removeCallbacks(spin);
        view.invalidate();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * The alpha of the background circle.
     */
    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
