package pro.ralbera.app.listener;

import android.support.annotation.NonNull;

import java.util.List;

import pro.ralbera.app.model.ProcessInfo;

public interface ListListener {

    void onAppsLoaded(@NonNull List<ProcessInfo> updated);

    void onLoadDone(boolean canceled, int counter);

    void onAppsUpdated(@NonNull List<ProcessInfo> updated);

    void onAppsRemoved(@NonNull List<ProcessInfo> removed);

    void onUpdateDone(boolean canceled, int counter);
}
