/*
 * Contract for a cache service that scans and cleans, reports used and freed space and its loading
 * or cleaning state, and notifies ProcessEventListener observers.
 */
package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessManager {

    void addListener(ProcessEventListener listener);

    void removeListener(ProcessEventListener listener);

    List<CacheInfo> getCacheInfos();

    long getFreedSpace();

    long getUsedSpace();

    boolean isLoading();

    boolean isCleaning();

    void cleanCache(List<CacheInfo> cacheInfos);

    void scanCache();
}
