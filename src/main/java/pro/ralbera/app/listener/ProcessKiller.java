package pro.ralbera.app.listener;

public interface ProcessKiller {

    boolean isKillable(int pid, long pss);

    void report(int pid, long pss, boolean killed);
}
