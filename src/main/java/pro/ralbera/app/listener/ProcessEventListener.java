/*
 * Observer contract for one cache operation from start to done, with scan and clean progress and
 * their results in between.
 */
package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessEventListener {

    void onStarted();

    void onScanResult(List<CacheInfo> cacheInfos);

    void onCleanProgress(int progress);

    void onScanProgress(int progress, String packageName, long usedSize, CacheInfo item);

    void onCleanResult(long freedSize);

    void onDone();
}
