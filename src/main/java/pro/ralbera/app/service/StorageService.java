/*
 * Scans app cache through a StorageModel and clears chosen cache entries, keeping the scanned list
 * and the used and freed byte totals between requests. Clients bind to get this service as a
 * ProcessManager, or start it with a scan action, register one weakly held ProcessEventListener,
 * and call scanCache or cleanCache. The model reports back through this service's progress and
 * result callbacks, which update the shared state and forward events to the listener. mScanning
 * and mCleaning turn repeated requests into no-ops while work runs. Sizes are kept in bytes and
 * divided by 1024 when handed out.
 */
package pro.ralbera.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.listener.ProcessCallbacks;
import pro.ralbera.app.listener.ProcessEventListener;
import pro.ralbera.app.listener.ProcessManager;
import pro.ralbera.app.manager.StorageModel;

/**
 * Сервис для управления сканированием и очисткой кэша приложений
 */
public class StorageService extends Service implements ProcessCallbacks.ProgressListener,
        ProcessCallbacks.ProcessListener, ProcessManager {

    // Логирование отключено
    private static void log(final String message){
    }

    /**
     * Сканирование запущено
     */
    private boolean mScanning = false;

    /**
     * Очистка запущена
     */
    private boolean mCleaning = false;

    /**
     * Размер использованного пространства
     */
    private long mUsedSpace;

    /**
     * Размер очищенного пространства
     */
    private long mFreeSpace;

    /**
     * Binder для получения доступа к {@link ProcessManager}
     */
    public class StorageServiceBinder extends Binder {

        /**
         * Returns the enclosing service, so all bound clients share one scan state and one
         * listener slot.
         */
        public ProcessManager getService(){
            return StorageService.this;
        }
    }

    /**
     * Binder
     */
    private StorageServiceBinder mBinder = new StorageServiceBinder();

    /**
     * Обработчик
     */
    private StorageModel mCleaner;

    /**
     * Список объектов кэша
     */
    private List<CacheInfo> mCacheInfos;

    /**
     * The application context, passed to every model call.
     */
    private Context mContext;

    /**
     * Listener для передачи событий
     */
    private WeakReference<ProcessEventListener> mViewRef;

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        mCleaner = new StorageModel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the scan action starts work; START_NOT_STICKY keeps the system from recreating the
        // service to redeliver it.
        String action = intent.getAction();
        if (action != null){
            switch (action){
                case "com.duspeedbooster.cache.SCAN":
                    log("onStartCommand: action scan");
                    scanCache();
                    break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void addListener(ProcessEventListener view) {
        log("onStart: view=" + view);
        // One listener at a time, held weakly so a destroyed view is not kept alive by the
        // service.
        this.mViewRef = new WeakReference<>(view);
    }

    @Override
    public void removeListener(ProcessEventListener view) {
        log("onStop: view=" + view);
        if (mViewRef != null) {
            ProcessEventListener currentView = mViewRef.get();
            log("onStop: currentView=" + currentView);
            // Cleared only for the registered view or a collected one, so a late unregister from
            // an old view leaves a newer view connected.
            if (currentView == null || currentView == view) {
                mViewRef = null;
                mCleaner.prepare();
            }
        }
    }

    @Override
    public boolean isLoading() {
        return mScanning;
    }

    @Override
    public boolean isCleaning() {
        return mCleaning;
    }

    @Override
    public List<CacheInfo> getCacheInfos() {
        List<CacheInfo> result;
        if (mCacheInfos == null){
            log("getCacheInfos: no cache info start scanning");
            scanCache();
            // Null means the running scan has not delivered its list yet. It does so later
            // through onScanResult.
            result = null;
        } else {
            result = mCacheInfos;
        }
        return result;
    }

    @Override
    public long getUsedSpace() {
        // Integer division of the byte total. Example: 5000 bytes reports 4.
        return mUsedSpace / 1024;
    }

    @Override
    public long getFreedSpace() {
        return mFreeSpace / 1024;
    }

    @Override
    public void scanCache() {
        log("scanCache: mScanning=" + mScanning);
        if (!mScanning){
            mScanning = true;
            // The used size and the list are reset at the start of each scan because
            // onScanProgress adds to them for every item.
            mUsedSpace = 0;
            // While this is null, getCacheInfos returns null and cleanCache starts no clean until
            // onScanResult delivers a list.
            mCacheInfos = null;
            log("scanCache: start scanning");
            mCleaner.scanCache(mContext, this);
        }
    }

    @Override
    public void cleanCache(List<CacheInfo> info) {
        log("cleanCache: mCleaning=" + mCleaning);
        if (mCacheInfos == null){
            log("cleanCache: no info about cache start scanning");
            // A clean asked for before a list exists only starts a scan, or does nothing if one is
            // running; the clean is not remembered and does not run later on its own.
            scanCache();
        } else {
            if (!mCleaning){
                log("cleanCache: start cleaning");
                mCleaning = true;
                // The freed total is reset here and replaced in onFinished with the model's
                // figure.
                mFreeSpace = 0;
                // The given entries are passed to the model as they are, without checking them
                // against mCacheInfos.
                mCleaner.clearCache(mContext, this, info);
            }
        }
    }

    @Override
    public void onStart() {
        log("onCleanStarted");
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                view.onStarted();
            }
        }
    }

    @Override
    public void onScanStarted() {
        // This callback notifies the listener with onStarted, the same as the clean-start callback
        // above it.
        log("onScanStarted");
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                view.onStarted();
            }
        }
    }

    @Override
    public void onProgress(int progress, int totalCount) {
        log("onCleanProgressUpdated: progress=" + progress + ", max=" + totalCount);
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                // Example: progress 3 of 8 gives 100/8 × 3 = 37.5, rounded to 38.
                view.onCleanProgress(Math.round((100f / totalCount) * progress));
            }
        }
    }

    @Override
    public void onScanProgress(int progress, int totalCount, String packageName, long size, CacheInfo item) {
        log("onScanProgressUpdated: progress=" + progress + ", max=" + totalCount + ", path=" + packageName +
                ", usedSize=" + size + ", item=" + item);
        // Every reported size is added, even when the item is missing or not kept below, so the
        // used total can exceed the sum of listed items.
        mUsedSpace += size;
        // Only items with a positive size are kept during the scan. onScanResult then
        // replaces this list with the final result.
        if (item != null && item.size > 0) {
            if (mCacheInfos == null) {
                mCacheInfos = new ArrayList<>();
            }
            mCacheInfos.add(item);
        }
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                // The listener receives the running used total in kilobytes, not bytes.
                view.onScanProgress(Math.round((100f / totalCount) * progress), packageName, mUsedSpace / 1024, item);
            }
        }
    }

    @Override
    public void onScanResult(List<CacheInfo> items) {
        log("onScanCompleted: items size = " + (items != null ? items.size() : 0));
        mScanning = false;
        // A null result yields an empty list, not null, so getCacheInfos stops starting new scans
        // after any completed scan.
        if (mCacheInfos == null){
            mCacheInfos = new ArrayList<>();
        } else {
            mCacheInfos.clear();
        }
        if (items != null){
            mCacheInfos.addAll(items);
        }
        // Sorted by CacheInfo's natural order before delivery, replacing the unsorted list built
        // during progress.
        Collections.sort(mCacheInfos);
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                // onDone comes before the result, the same order used after a clean.
                view.onDone();
                view.onScanResult(mCacheInfos);
            }
        }
    }

    @Override
    public void onFinished(long freeSpace) {
        log("onCleanCompleted");
        // Kept in bytes for getFreedSpace; the listener gets the same figure divided by 1024.
        mFreeSpace = freeSpace;
        mCleaning = false;
        if (mViewRef != null){
            ProcessEventListener view = mViewRef.get();
            if (view != null){
                view.onDone();
                view.onCleanResult(freeSpace / 1024);
            }
        }
    }
}
