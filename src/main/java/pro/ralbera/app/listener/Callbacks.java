/*
 * Groups three listener contracts: loading apps with progress and the final list, a clean with
 * progress and freed memory, and the ignore list's load, add and remove results.
 */
package pro.ralbera.app.listener;

import android.support.annotation.NonNull;

import java.util.List;

import pro.ralbera.app.model.ProcessInfo;

public interface Callbacks {

    interface AppsListener {

        void onStart();

        void onProgress(int value, int max);

        void onLoaded(@NonNull List<ProcessInfo> apps);
    }

    interface ClearListener {

        void onCleanStarted();

        void onCleanProgress(int value, int max);

        void onFinished(long ramFreed);
    }

    interface IgnoreListener {

        void onIgnoredLoaded(@NonNull List<ProcessInfo> ignored);

        void onAdded(boolean success, @NonNull ProcessInfo... info);

        void onRemoved(boolean success, @NonNull ProcessInfo... info);
    }
}
