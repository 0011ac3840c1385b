/*
 * Observer contract for app list changes, ignore list updates, and scan and clean progress, where
 * each progress call also passes a boolean flag.
 */
package pro.ralbera.app.listener;

import android.support.annotation.NonNull;

import java.util.List;

import pro.ralbera.app.model.ProcessInfo;

public interface ListListener {

    void onAppsChanged(@NonNull List<ProcessInfo> changed);

    void onCleanProgress(boolean cleaning, int progress);

    void onAppsUpdated(@NonNull List<ProcessInfo> updated);

    void onIgnoredUpdated(@NonNull List<ProcessInfo> ignored);

    void onScanProgress(boolean scanning, int progress);
}
