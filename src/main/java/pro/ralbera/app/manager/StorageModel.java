/*
 * Scans and clears application cache storage in background AsyncTasks and reports to listener
 * callbacks. scanCache runs ScanCacheTask. When a hidden PackageManager size method is found by
 * reflection, it collects per-package internal and external cache sizes. Without it, the task
 * walks each app's external cache directory and sums file sizes itself. Either way it returns a
 * list of CacheGroup entries. clearCache runs ClearCacheTask over the chosen CacheInfo items: the
 * system cache group is freed through the hidden freeStorageAndNotify call, and any other item's
 * path is deleted from disk. Both tasks hold the application context, report start, progress and
 * result on the UI thread, and share the static folderSize, deleteRecursively and buildPath
 * helpers.
 */
package pro.ralbera.app.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import pro.ralbera.app.R;
import pro.ralbera.app.model.CacheGroup;
import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.listener.ProcessCallbacks;

public class StorageModel implements ProcessCallbacks {

    private static void log(String text) {
        Log.d("StorageModel", text);
    }

    public void prepare() {
    }

    /**
     * The list is copied into an array because AsyncTask.execute takes varargs, so items must not
     * be null. Progress and the freed byte total reach the listener on the UI thread.
     */
    public void clearCache(@NonNull Context context, ProgressListener listener, List<CacheInfo> items) {
        new ClearCacheTask(context, listener).execute(items.toArray(new CacheInfo[items.size()]));
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can be executed only once.
     */
    public void scanCache(@NonNull Context context, ProcessListener listener) {
        new ScanCacheTask(context, listener).execute();
    }

    /**
     * Progress values are (done, total) pairs. The result is the sum of the items' recorded sizes,
     * taken from scan data rather than measured on disk after deletion.
     */
    private static class ClearCacheTask extends AsyncTask<CacheInfo, Integer, Long> {
        final Context context;
        final ProgressListener listener;
        /**
         * freedSize and progress change both on the task thread and in observer callbacks on
         * binder threads, so their updates are made while holding the params array lock.
         */
        long freedSize;
        int progress;

        ClearCacheTask(Context context, ProgressListener listener) {
            // Keeps the application context so the task does not hold a caller's Activity while it
            // runs.
            this.context = context.getApplicationContext();
            this.listener = listener;
        }


        @Override
        protected Long doInBackground(final CacheInfo... params) {
            // Null or empty input returns 0 at once, and onPostExecute still reports that 0 to the
            // listener.
            if (params == null || params.length == 0)
                return 0L;
            final PackageManager pm = context.getPackageManager();
            // The same segments are used for the system group path in ScanCacheTask, so this
            // comparison recognises the group that scan produced.
            final File systemCachePath = buildPath(Environment.getRootDirectory(), "data", "data", "...", "cache");
            // Publishes 0 of N first so the listener learns the total before any item finishes.
            publishProgress(0, params.length);
            // A single count is enough for the background thread to wait for one
            // freeStorageAndNotify callback before returning the total.
            final CountDownLatch latch = new CountDownLatch(1);
            boolean waitFinish = false;
            for (final CacheInfo info : params) {
                // Only the system cache group takes this branch; its per-app directories are not
                // deleted one by one, and the platform is asked to free storage instead.
                if (info instanceof CacheGroup && systemCachePath.getAbsolutePath().equals(info.path)) {
                    Method method = null;
                    try {
                        // If the method is not found, method stays null and the group is skipped
                        // with no progress step and no size added.
                        method = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
                        method.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    if (method != null) {
                        // The requested amount is the data partition's total size, blocks times
                        // block size. For example, 1,000,000 blocks of 4096 bytes asks for
                        // 4,096,000,000 bytes.
                        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                        long clearCacheSize;
                        // The long getters exist only from API 18. The int values are widened to
                        // long before multiplying, so the product does not overflow int.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            long blocks = stat.getBlockCount();
                            long blockSize = stat.getBlockSize();
                            clearCacheSize = blocks * blockSize;
                        } else {
                            long blocks = stat.getBlockCountLong();
                            long blockSize = stat.getBlockSizeLong();
                            clearCacheSize = blocks * blockSize;
                        }

                        // The callback runs on a binder thread, and it adds the group's whole
                        // scanned size to freedSize whatever succeeded says.
                        IPackageDataObserver.Stub observer = new IPackageDataObserver.Stub() {
                            @Override
                            public void onRemoveCompleted(String packageName, boolean succeeded) {
                                synchronized (params) {
                                    log("onRemoveCompleted cache for " + packageName + ", succeeded=" + succeeded);
                                    publishProgress(++progress, params.length);
                                    freedSize += info.size;
                                }
                                synchronized (latch) {
                                    latch.countDown();
                                }
                            }
                        };

                        try {
                            method.invoke(pm, clearCacheSize, observer);
                            // Set only when invoke returns without throwing. Otherwise no callback
                            // would release the latch, and the wait below is skipped.
                            waitFinish = true;
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (info != null && !TextUtils.isEmpty(info.path)) {
                    try {
                        // deleteRecursively reports only whether the top path itself was removed,
                        // so a partly deleted tree counts as a failure and its size is not added.
                        final boolean success = deleteRecursively(new File(info.path));
                        synchronized (params) {
                            // Progress advances whether or not the deletion succeeded.
                            publishProgress(++progress, params.length);
                        }
                        if (success) {
                            log("Delete directory with path " + info.path);
                            synchronized (params) {
                                freedSize += info.size;
                            }
                        } else {
                            log("Can't delete dir with path - " + info.path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        log("Can't delete dir with path - " + info.path);
                    }
                }
            }
            // Blocks until the observer fires. An interrupt ends the wait early and returns
            // whatever total has been gathered so far.
            if (waitFinish)
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            return freedSize;
        }

        @Override
        protected void onPostExecute(Long result) {
            notifyResult(result);
        }

        /**
         * Runs on the UI thread via onPostExecute.
         */
        protected void notifyResult(Long result) {
            if (listener != null)
                listener.onFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Reset on the UI thread; AsyncTask runs onPreExecute before doInBackground starts.
            freedSize = 0L;
            progress = 0;
            if (listener != null)
                listener.onStart();
        }

        /**
         * Every publishProgress call in this task passes exactly (done, total), so values[0] and
         * values[1] always exist.
         */
        protected void notifyProgress(Integer... values) {
            if (listener != null)
                listener.onProgress(values[0], values[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            notifyProgress(values);
        }
    }

    /**
     * Progress values are (done, total, packageName, size). The result is a list of groups, or
     * null when resolving the user id by reflection fails.
     */
    private static class ScanCacheTask extends AsyncTask<Void, Object, List<CacheInfo>> {
        final Context context;
        final ProcessListener listener;

        ScanCacheTask(Context context, ProcessListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @Override
        protected List<CacheInfo> doInBackground(Void... params) {
            final PackageManager pm = context.getPackageManager();
            Method getPackageSizeInfo = null;
            try {
                // Above JELLY_BEAN the hidden method takes a user id as well. getDeclaredMethod
                // searches only the concrete PackageManager class; if nothing is found, the
                // external-storage walk below is used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    getPackageSizeInfo = pm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
                } else {
                    getPackageSizeInfo = pm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            final List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            final List<CacheInfo> caches = new ArrayList<>();
            final List<CacheInfo> externalCaches = new ArrayList<>();
            final int appsCount = apps.size();
            // Fallback path: only external cache directories are measured, and the result holds a
            // single external group with no system group.
            if (getPackageSizeInfo == null) {
                // blockSize stays 0 when external storage is not mounted, in which case folderSize
                // would count exact file lengths.
                long blockSize = 0;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    StatFs sf = new StatFs(sdcardDir.getAbsolutePath());
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            blockSize = sf.getBlockSizeLong();
                        } else {
                            blockSize = sf.getBlockSize();
                        }
                    } catch (Exception e) {
                        blockSize = sf.getBlockSize();
                    }
                }
                int i = 0;
                for (ApplicationInfo info : apps) {
                    // Mount state is checked per app, so an app seen while storage is unmounted
                    // gets no progress step, and i then ends below appsCount.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        long directorySize = 0;
                        File directory = buildPath(Environment.getExternalStorageDirectory(), "Android", "data", info.packageName, "cache");
                        if (directory.isDirectory()) {
                            try {
                                long startTime = SystemClock.elapsedRealtime();
                                log("start calculate directorySize at " + startTime);
                                // Each file counts at least blockSize bytes. With 4096-byte
                                // blocks, a 100-byte file counts 4096 and a 10,000-byte file
                                // counts 10,000.
                                directorySize = folderSize(directory, blockSize);
                                long endTime = SystemClock.elapsedRealtime();
                                log("finish calculate directorySize at " + endTime + ", elapsed=" + (endTime - startTime));
                                CacheInfo cacheInfo = new CacheInfo(directory.getAbsolutePath());
                                cacheInfo.packageName = info.packageName;
                                cacheInfo.label = info.loadLabel(pm);
                                cacheInfo.size = directorySize;
                                externalCaches.add(cacheInfo);
                            } catch (Exception e) {
                                log("Can't calculate size for directory: " + directory.getAbsolutePath());
                            }
                        } else {
                            log("It is not a directory: " + directory.getAbsolutePath());
                        }
                        // Published for every app while mounted, with size 0 when no cache
                        // directory was found or measuring failed.
                        publishProgress(++i, appsCount, info.packageName, directorySize);
                    }
                }

                Collections.sort(externalCaches);

                // Built from the same segments as the external group in the other branch, so the
                // external group path is the same in both branches.
                File directory = buildPath(Environment.getExternalStorageDirectory(), "Android", "data", "...", "cache");
                CacheGroup group = new CacheGroup(directory.getAbsolutePath(), externalCaches);
                group.label = context.getString(R.string.storage_group_external_cache);
                caches.add(group);
            } else {
                int userId = 0;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        final Method getUserId = UserHandle.class.getDeclaredMethod("myUserId");
                        // myUserId is static, so invoke ignores the pm receiver argument. The
                        // boxed result is unboxed to an int.
                        userId = (Integer) getUserId.invoke(pm);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        // Any reflection failure aborts the whole scan with a null result, which
                        // the listener receives through onScanResult.
                        return null;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        return null;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                final List<CacheInfo> systemCaches = new ArrayList<>();
                // One count per installed app. If an invoke throws, that app's callback never
                // arrives, so the catch counts it down in its place.
                final CountDownLatch latch = new CountDownLatch(appsCount);
                // One asynchronous request is sent per app. Replies arrive on binder threads,
                // which is why the shared lists are only appended to while locked.
                for (final ApplicationInfo info : apps) {
                    IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
                            // totalSize is this package's internal plus external cache size, and
                            // it is reported as that package's progress size.
                            long totalSize = 0;
                            String packageName = packageStats.packageName;
                            if (succeeded) {
                                CharSequence label = null;
                                // The label is loaded only when at least one cache is non-empty,
                                // so apps with nothing to list skip the label lookup.
                                if (packageStats.cacheSize > 0 || packageStats.externalCacheSize > 0)
                                    label = info.loadLabel(pm);
                                if (packageStats.cacheSize > 0) {
                                    totalSize += packageStats.cacheSize;
                                    // Entries record the size reported by the package stats, not a
                                    // walk of the directory.
                                    final File directory = buildPath(Environment.getRootDirectory(), "data", "data", packageStats.packageName, "cache");
                                    final CacheInfo cacheInfo = new CacheInfo(directory.getAbsolutePath());
                                    cacheInfo.packageName = info.packageName;
                                    cacheInfo.label = label;
                                    cacheInfo.size = packageStats.cacheSize;
                                    synchronized (systemCaches) {
                                        systemCaches.add(cacheInfo);
                                    }
                                }
                                if (packageStats.externalCacheSize > 0) {
                                    totalSize += packageStats.externalCacheSize;
                                    final File directory = buildPath(Environment.getExternalStorageDirectory(), "Android", "data", packageStats.packageName, "cache");
                                    final CacheInfo cacheInfo = new CacheInfo(directory.getAbsolutePath());
                                    cacheInfo.packageName = info.packageName;
                                    cacheInfo.label = label;
                                    cacheInfo.size = packageStats.externalCacheSize;
                                    synchronized (externalCaches) {
                                        externalCaches.add(cacheInfo);
                                    }
                                }
                            }
                            // Holding the latch lock makes the count-down, the count read and the
                            // publish one step, so concurrent callbacks publish distinct done
                            // counts. With 50 apps, the callback that leaves 47 publishes 3 of 50.
                            synchronized (latch) {
                                latch.countDown();
                                int i = (int) latch.getCount();
                                publishProgress(appsCount - i, appsCount, packageName, totalSize);
                                log("Package size info obtained for " + packageName + ", used size - " + totalSize + ", left count = " + i);
                            }
                        }
                    };
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                            getPackageSizeInfo.invoke(pm, info.packageName, userId, observer);
                        else
                            getPackageSizeInfo.invoke(pm, info.packageName, observer);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        latch.countDown();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        latch.countDown();
                    }

                }
                try {
                    // Waits for every app's callback or catch. An interrupt returns with whatever
                    // lists have been filled so far.
                    latch.await();
                } catch (InterruptedException e) {
                }

                Collections.sort(systemCaches);

                File directory = buildPath(Environment.getRootDirectory(), "data", "data", "...", "cache");
                CacheGroup group = new CacheGroup(directory.getAbsolutePath(), systemCaches, false);
                group.label = context.getString(R.string.storage_group_system_cache);
                caches.add(group);

                // The external list is sorted only after the wait, because callbacks may still be
                // adding to it before then.
                Collections.sort(externalCaches);

                directory = buildPath(Environment.getExternalStorageDirectory(), "Android", "data", "...", "cache");
                group = new CacheGroup(directory.getAbsolutePath(), externalCaches);
                group.label = context.getString(R.string.storage_group_external_cache);
                caches.add(group);
            }
            // In the stats branch, the system group comes first and the external group second.
            return caches;
        }

        @Override
        protected void onPostExecute(List<CacheInfo> result) {
            notifyResult(result);
        }

        /**
         * A null result from a reflection failure is passed to the listener unchanged.
         */
        protected void notifyResult(List<CacheInfo> cacheInfos) {
            if (listener != null)
                listener.onScanResult(cacheInfos);
        }

        @Override
        protected void onPreExecute() {
            // Fires onScanStarted before the scan starts, on the UI thread.
            if (listener != null)
                listener.onScanStarted();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Every publishProgress call in this task passes four values, so the CacheGroup
            // argument here is null.
            if (listener != null)
                listener.onScanProgress((Integer) values[0], (Integer) values[1], (String) values[2], (Long) values[3],
                        values.length > 4 ? (CacheGroup) values[4] : null);
        }
    }

    /**
     * Sums file sizes depth-first, recursing into every entry that is not a plain file. Each file
     * counts as at least blockSize bytes.
     */
    private static long folderSize(File directory, long blockSize) {
        log("calculate folder size for " + directory.getAbsolutePath());
        long length = 0;
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                length += Math.max(file.length(), blockSize);
            } else {
                length += folderSize(file, blockSize);
            }
        }
        log("calculate folder size is " + length);
        return length;
    }

    /**
     * Children are deleted first because File.delete removes only empty directories. Child
     * failures are ignored, so the result is true only if the top entry was removed, and a null
     * file returns false.
     */
    private static boolean deleteRecursively(File file) {
        boolean result = false;
        if (file != null) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            log("deleteFileOrDir: delete " + (file.isDirectory() ? "DIRECTORY " : "FILE ") + file);
            result = file.delete();
        }
        return result;
    }

    /**
     * Appends each segment as a child of the path so far. A null base makes the first segment a
     * relative path. For example, base /system with "data", "data", "pkg", "cache" gives
     * /system/data/data/pkg/cache.
     */
    public static File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }
}
