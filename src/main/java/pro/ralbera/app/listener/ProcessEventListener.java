package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessEventListener {

    void onStarted();

    void onProcesses(List<CacheInfo> processes);

    void onCount(int i);

    void onProcess(int i, String name, long time, CacheInfo info);

    void onMemory(long freeMem);

    void onDone();
}
