package pro.ralbera.app.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import pro.ralbera.app.ui.drawable.RecyclingBitmapDrawable;

/**
 * Subclasses implement processBitmap, which runs on a background thread. String.valueOf(data) is
 * both the cache key and the identity of a load.
 */
public abstract class ImageLoader {
    protected final Context context;
    protected final Resources resources;
    private BitmapMemoryCache cache;
    private Bitmap  loadingBitmap;
    private boolean fadeIn           = true;
    private boolean exitTasksEarly   = false;
    protected boolean paused = false;
    private final Object pauseLock = new Object();
    protected final int transparentColor;

    protected ImageLoader(Context context) {
        // The application context is kept so a loader never holds an Activity.
        this.context = context.getApplicationContext();
        this.resources = context.getResources();
        this.transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
    }

    protected abstract Bitmap processBitmap(Object data);

    /**
     * Until this is called, nothing is cached and every load runs processBitmap.
     */
    public void initCache(Context context) {
        cache = BitmapMemoryCache.getInstance(context);
    }

    public void loadImage(Object data, ImageView imageView) {
        // Null data leaves the view's current drawable untouched.
        if (data == null) {
            return;
        }
        BitmapDrawable value = null;
        if (cache != null) {
            value = cache.get(String.valueOf(data));
        }
        // A cache hit is shown synchronously and without a fade.
        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            // This branch runs only when no task for the same data is already bound to this view.
            final LoadTask task = new LoadTask(data, imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(resources, loadingBitmap, task);
            // The AsyncDrawable must be in the view before the task runs. Otherwise
            // getAttachedImageView returns null and the task skips loading.
            imageView.setImageDrawable(asyncDrawable);

            task.executeOnExecutor(BaseTask.EXECUTOR);
        }
    }

    private void setImageWithFade(ImageView imageView, Drawable value) {
        if (this.fadeIn) {
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[]{
                            new BitmapDrawable(resources, loadingBitmap),
                            value
                    });
            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageDrawable(value);
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * The reference is weak so the drawable held by the view does not keep a task alive.
         */
        private final WeakReference<LoadTask> loadTaskWR;

        public AsyncDrawable(Resources res, Bitmap bitmap, LoadTask loadImageTask) {
            super(res, bitmap);
            loadTaskWR = new WeakReference<>(loadImageTask);
        }

        public LoadTask getTask() {
            return loadTaskWR.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class LoadTask extends BaseTask<Void, Void, BitmapDrawable> {
        private Object data;
        /**
         * The reference is weak so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public LoadTask(Object data, ImageView imageView) {
            this.data = data;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            BitmapDrawable result = null;
            Bitmap bitmap = null;
            final String imageKey = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseLock) {
                // The loop re-checks after every wakeup or interrupt. Cancellation wakes this
                // thread through the notifyAll in onCancelled.
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            // If this task has not been cancelled, the ImageView that was originally bound to
            // this task is still bound back to this task and our "exit early" flag is not set,
            // then load the bitmap
            if (!isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }

            if (bitmap != null) {
                // Wrap the loaded bitmap in a drawable
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    result = new BitmapDrawable(resources, bitmap);
                } else {
                    result = new RecyclingBitmapDrawable(resources, bitmap);
                }
                // Add final bitmap to caches
                if (cache != null) {
                    // The result is cached even if onPostExecute later discards it because of
                    // cancellation.
                    cache.put(imageKey, result);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();

            if (value != null && imageView != null) {
                setImageWithFade(imageView, value);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            // The notifyAll wakes every paused task. Tasks that are not cancelled re-check the
            // flag and wait again.
            super.onCancelled(value);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            // Identity comparison ensures only the latest task bound to the view can set its
            // image.
            return this == findTask(imageView) ? imageView : null;
        }
    }

    /**
     * Returns true when the caller should start a new load. Equal data means the running task is
     * kept. Different data cancels it and interrupts its thread.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        boolean result = true;
        final LoadTask task = findTask(imageView);

        if (task != null) {
            final Object taskData = task.data;
            // If bitmapData is not yet set or it differs from the new data, cancel pending work
            if (taskData == null || !taskData.equals(data)) {
                task.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return result;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active worker task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static LoadTask findTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }
}
