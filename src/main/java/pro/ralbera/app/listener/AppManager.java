package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.ProcessInfo;

public interface AppManager {

    void addListener(ListListener listener);

    void removeListener(ListListener listener);

    boolean isWorking();

    void load();

    void cancel();

    List<ProcessInfo> getApps();

    List<ProcessInfo> getIgnored();

    void addIgnored(ProcessInfo... apps);

    void removeIgnored(ProcessInfo... info);
}
