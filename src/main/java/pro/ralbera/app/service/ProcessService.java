/*
 * Holds the last scanned list of running apps and drives scanning, killing and ignore-list changes
 * through an IgnoreManager, relaying results to one weakly held ListListener. Clients bind to get
 * this service as an AppManager, or start it with a scan action, then call scanProcesses,
 * getProcesses, cleanProcesses or the ignore methods. Each of these passes this service to the
 * manager as its callback, and results come back asynchronously through methods such as onLoaded,
 * onFinished, onAdded and onRemoved. These methods update the shared list and forward events to
 * the listener. The mScanning, mCleaning and mCleanPending flags make repeated requests no-ops
 * while work runs, and a clean requested before any scan waits until onLoaded has filled
 * mProcesses.
 */
package pro.ralbera.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.listener.AppManager;
import pro.ralbera.app.listener.Callbacks;
import pro.ralbera.app.listener.ListListener;
import pro.ralbera.app.manager.IgnoreManager;

/**
 * Сервис для работы с запущенными процессами
 * Управление сканированием и завершением, передача информации о процессах
 */
public class ProcessService extends Service implements Callbacks.ClearListener,
        Callbacks.IgnoreListener, Callbacks.AppsListener, AppManager {

    // Логирование отключено
    private static void log(final String message){
    }

    /**
     * Listener для передачи событий
     */
    private WeakReference<ListListener> mViewRef;

    /**
     * Binder для получения доступа к {@link AppManager}
     */
    public class ProcessServiceBinder extends Binder {

        /**
         * Returns the enclosing service, so every bound client reaches the same instance that owns
         * the list and the flags.
         */
        public AppManager getService(){
            return ProcessService.this;
        }
    }

    /**
     * Сканирование запущено
     */
    private boolean mScanning = false;

    /**
     * Завершение запущено
     */
    private boolean mCleaning = false;

    /**
     * Завершение отложено до окончания сканирования
     */
    private boolean mCleanPending = false;

    /**
     * Обработчик
     */
    private IgnoreManager mManager;

    /**
     * Список процессов
     */
    private List<ProcessInfo> mProcesses;

    /**
     * Binder
     */
    private ProcessServiceBinder mBinder = new ProcessServiceBinder();

    /**
     * The application context, passed to every manager call instead of the service itself.
     */
    private Context mContext;

    @Override
    public void onCreate() {
        // Runs before onBind or onStartCommand, so the context and manager exist before any scan
        // can be requested.
        mContext = getApplicationContext();
        mManager = new IgnoreManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the scan action starts work; a missing or different action just returns, and
        // START_NOT_STICKY keeps the system from recreating the service to redeliver it.
        String action = intent.getAction();
        if (action != null){
            switch (action){
                case "com.duspeedbooster.process.SCAN":
                    log("onStartCommand: action scan");
                    scanProcesses();
                    break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean isWorking() {
        // Reports only the scan state; a running clean does not make this true.
        return mScanning;
    }

    @Override
    public List<ProcessInfo> getProcesses() {
        List<ProcessInfo> result;
        // Null, not an empty list, means no scan has finished yet; the caller receives the list
        // later through onAppsUpdated when the scan completes.
        if (mProcesses == null){
            log("getProcesses: no processes start scanning");
            result = null;
            scanProcesses();
        } else {
            // The live list is returned, so later scans and ignore changes are visible through
            // this same reference.
            result = mProcesses;
        }
        return result;
    }

    @Override
    public List<ProcessInfo> getIgnoredProcesses() {
        // Always a new list. With no scan data it is empty, and the ignore list is requested from
        // the manager instead, arriving through onIgnoredLoaded.
        List<ProcessInfo> result = new ArrayList<>();
        if (mProcesses != null){
            for (ProcessInfo processInfo : mProcesses){
                if (processInfo.ignored){
                    result.add(processInfo);
                }
            }
        } else {
            log("getIgnoredProcesses: no ignored processes start loading");
            mManager.sendIgnored(mContext, this);
        }
        return result;
    }

    /**
     * Запускает сканирование процессов
     */
    @Override
    public void scanProcesses() {
        log("scanProcesses: mScanning=" + mScanning);
        // mScanning is cleared only in onLoaded. A scanProcesses() call during a running scan is
        // dropped rather than queued.
        if (!mScanning) {
            mScanning = true;
            log("scanProcesses: start scanning");
            mManager.loadApps(mContext, this, false);
        }
    }

    /**
     * Запускает завершение процессов
     */
    @Override
    public void cleanProcesses() {
        log("cleanProcesses: mCleaning=" + mCleaning);
        if (mProcesses == null){
            log("cleanProcesses: no process start scanning");
            // onLoaded replays this call once the list exists; if a scan is already running,
            // scanProcesses does nothing and the pending clean waits for that scan's completion.
            mCleanPending = true;
            scanProcesses();
        } else {
            // mCleaning is cleared only in onFinished, so a second cleanProcesses() while a kill
            // is running does nothing.
            if (!mCleaning) {
                mCleaning = true;
                List<ProcessInfo> forClean = new ArrayList<>();
                for (ProcessInfo process : mProcesses){
                    // Only entries that are selected and not ignored are passed to killApps. An
                    // empty selection still reaches the manager, and mCleaning stays set until
                    // onFinished.
                    if (process.selected && !process.ignored){
                        forClean.add(process);
                    }
                }
                log("cleanProcesses: start cleaning, count - " + forClean.size());
                mManager.killApps(mContext, this, forClean);
            }
        }
    }

    @Override
    public void addIgnored(ProcessInfo... processes) {
        log("addIgnoredProcesses: infos=" + Arrays.toString(processes));
        // The list is not touched here; the ignored flags change in onAdded once the manager
        // reports success.
        mManager.addIgnored(mContext, this, processes);
    }

    @Override
    public void removeIgnored(ProcessInfo... processes) {
        log("removeIgnoredProcesses: infos=" + Arrays.toString(processes));
        mManager.removeIgnored(mContext, this, processes);
    }

    @Override
    public void addListener(ListListener view) {
        log("onStart: view=" + view);
        // Replaces any previous listener, so only one view receives events; the weak reference
        // keeps a destroyed view from being held by the service.
        this.mViewRef = new WeakReference<>(view);
    }

    @Override
    public void removeListener(ListListener view) {
        log("onStop: view=" + view);
        if (mViewRef != null) {
            ListListener currentView = mViewRef.get();
            log("onStop: currentView=" + currentView);
            // The reference is cleared only when the caller is the registered view or that view
            // has been collected, so an old view unregistering late does not disconnect a newer
            // one.
            if (currentView == null || currentView == view) {
                mViewRef = null;
                mManager.init();
            }
        }
    }

    @Override
    public void onStart() {
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                // Scan start is reported as progress 0 with the scanning flag set.
                view.onScanProgress(true, 0);
            }
        }
    }

    @Override
    public void onProgress(int progress, int totalCount) {
        log("onScanProgressUpdated: current=" + progress + ", max=" + totalCount);
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                // Percentage capped at 100, and 0 when the total is zero. Example: 30 of 120 gives
                // 25; 130 of 120 gives 100.
                view.onScanProgress(true, totalCount != 0 ? (int) Math.min(progress * 100f / totalCount, 100f) : 0);
            }
        }
    }

    @Override
    public void onLoaded(@NonNull List<ProcessInfo> apps) {
        log("onScanCompleted: apps=" + apps);
        // Cleared before the notifications and the pending clean below, so scan requests made from
        // them are not dropped as if a scan were still running.
        mScanning = false;
        if (mProcesses == null){
            mProcesses = new ArrayList<>();
        } else {
            // Reusing the same list object keeps references returned earlier by getProcesses in
            // step with the new contents.
            mProcesses.clear();
        }
        for (ProcessInfo processInfo : apps){
            // System apps and this app's own package are left out; the package comparison ignores
            // case.
            if (!processInfo.system && !processInfo.packageName.equalsIgnoreCase(getPackageName())){
                mProcesses.add(processInfo);
            }
        }
        // The list must stay sorted. onAdded and onRemoved use binarySearch on
        // it, so an unsorted list would make them miss entries.
        Collections.sort(mProcesses);
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                view.onScanProgress(false, 100);
                view.onAppsUpdated(mProcesses);
                // Built from the filtered list with the same rule as getIgnoredProcesses, so the
                // view gets both lists in one pass.
                List<ProcessInfo> ignored = new ArrayList<>();
                for (ProcessInfo processInfo : mProcesses){
                    if (processInfo.ignored){
                        ignored.add(processInfo);
                    }
                }
                view.onIgnoredUpdated(ignored);
            }
        }
        // This runs after the list is filled, so the replayed cleanProcesses() finds mProcesses
        // non-null and does not start another scan.
        if (mCleanPending){
            log("onScanCompleted: should start cleaning");
            mCleanPending = false;
            cleanProcesses();
        }
    }

    @Override
    public void onIgnoredLoaded(@NonNull List<ProcessInfo> apps) {
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                view.onIgnoredUpdated(apps);
            }
        }
    }

    @Override
    public void onCleanStarted() {
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                view.onCleanProgress(true, 0);
            }
        }
    }

    @Override
    public void onCleanProgress(int progress, int totalCount) {
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                // Converts the count to a percentage. Example: progress 50 of totalCount 200
                // reports 25.
                view.onCleanProgress(true, Math.round(progress * 100f / totalCount));
            }
        }
    }

    @Override
    public void onFinished(long freeSpace) {
        mCleaning = false;
        // This assumes a scan has already filled mProcesses, which holds whenever cleanProcesses()
        // reached killApps. Ignored entries keep their selection.
        for (ProcessInfo processInfo : mProcesses){
            if (!processInfo.ignored && processInfo.selected){
                processInfo.selected = false;
            }
        }
        if (mViewRef != null) {
            ListListener view = mViewRef.get();
            if (view != null) {
                view.onCleanProgress(false, 100);
            }
        }
    }

    /**
     * Runs after the manager has tried to store the ignored entries; failures and calls before any
     * scan change nothing.
     */
    @Override
    public void onAdded(boolean success, @NonNull ProcessInfo... info) {
        log("onIgnoredInserted: success=" + success + ", infos=" + Arrays.toString(info));
        if (success && mProcesses != null){
            List<ProcessInfo> changed = new ArrayList<>();
            for (ProcessInfo processInfo : info){
                // A non-negative index means found. The list's own element is updated rather than
                // the passed one, so the listener always sees the objects it received in
                // onAppsUpdated.
                int index = Collections.binarySearch(mProcesses, processInfo);
                if (index >= 0 ){
                    ProcessInfo insertedInfo = mProcesses.get(index);
                    insertedInfo.ignored = true;
                    changed.add(insertedInfo);
                }
            }
            log("onIgnoredInserted: changed=" + changed);
            if (!changed.isEmpty()){
                // The listener gets only the changed entries through onAppsChanged, not a full
                // refresh; nothing is sent if none were found.
                notifyDataChanged(changed);
            }
        }
    }

    @Override
    public void onRemoved(boolean success, @NonNull ProcessInfo... info) {
        log("onIgnoredRemoved: success=" + success + ", infos=" + Arrays.toString(info));
        if (success && mProcesses != null){
            List<ProcessInfo> changed = new ArrayList<>();
            for (ProcessInfo processInfo : info){
                // The search depends on the same sorted-order rule as onAdded. Only
                // entries found in the current list are reported as changed.
                int index = Collections.binarySearch(mProcesses, processInfo);
                if (index >= 0){
                    ProcessInfo removedInfo = mProcesses.get(index);
                    removedInfo.ignored = false;
                    changed.add(removedInfo);
                }
            }
            log("onIgnoredRemoved: changed=" + changed);
            if (!changed.isEmpty()){
                notifyDataChanged(changed);
            }
        } else if (success) {
            // With no scan list, the screen gets the ignore list that is left.
            mManager.sendIgnored(mContext, this);
        }
    }

    /**
     * Уведомляет {@link ListListener}, что некоторые или все данные обновлены
     * @param apps измененные данные
     */
    private void notifyDataChanged(@NonNull List<ProcessInfo> apps){
        // Shared by onAdded and onRemoved; it does nothing when no view is registered or the view
        // has been collected.
        log("notifyDataChanged: mViewRef=" + mViewRef);
        if (mViewRef != null){
            ListListener view = mViewRef.get();
            log("notifyDataChanged: view=" + view);
            if (view != null){
                view.onAppsChanged(apps);
            }
        }
    }
}
