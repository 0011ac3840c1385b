package pro.ralbera.app.image;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Base of the image loads, which run in parallel on {@link #EXECUTOR}.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
