/*
 * Declares a contract for scanning and cleaning app processes, reading the current and ignored
 * lists, editing the ignore list, and registering ListListener observers.
 */
package pro.ralbera.app.listener;

import java.util.List;

import pro.ralbera.app.model.ProcessInfo;

public interface AppManager {

    void addListener(ListListener listener);

    void removeListener(ListListener listener);

    boolean isWorking();

    void scanProcesses();

    void cleanProcesses();

    List<ProcessInfo> getIgnoredProcesses();

    List<ProcessInfo> getProcesses();

    void addIgnored(ProcessInfo... apps);

    void removeIgnored(ProcessInfo... info);
}
