package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessManager {

    void addListener(ProcessEventListener listener);

    void removeListener(ProcessEventListener listener);

    List<CacheInfo> getProcesses();

    long getFreeMemory();

    long getTotalMemory();

    boolean isLoading();

    boolean isReady();

    void setProcesses(List<CacheInfo> processes);

    void refresh();
}
