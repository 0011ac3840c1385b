/*
 * Groups two listener contracts: a cache scan reporting start, per-package progress with size and
 * a final list that may be null, and a progress listener ending with freed size.
 */
package pro.ralbera.app.listener;

import android.support.annotation.Nullable;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessCallbacks {

    interface ProcessListener {

        void onScanResult(@Nullable List<CacheInfo> cacheInfos);

        void onScanProgress(int progress, int totalCount, @Nullable String packageName, long size, CacheInfo item);

        void onScanStarted();
    }

    interface ProgressListener {

        void onStart();

        void onProgress(int value, int max);

        void onFinished(long freedSize);
    }
}
