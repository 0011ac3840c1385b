package pro.ralbera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for runs and tests: installed packages, external storage with cache
 * files, a real process named after a package, its memory figures and the app's services.
 */
public class Host {

    /**
     * Reports each process's PSS from /proc/PID/smaps_rollup, as the device would.
     */
    @Implements(ActivityManager.class)
    public static class ShadowMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            final Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                result[i] = new Debug.MemoryInfo();
                try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pids[i] + "/smaps_rollup"))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (line.startsWith("Pss:")) {
                            result[i].otherPss = Integer.parseInt(line.replaceAll("\\D", ""));
                        }
                    }
                } catch (IOException e) {
                    // the process has ended
                }
            }
            return result;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName, String label) {
        final ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.processName = packageName;
        info.nonLocalizedLabel = label;
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
    }

    /**
     * Mounts external storage and writes files of the given sizes into the package's cache.
     */
    public static File writeCache(String packageName, int... sizes) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
        new File(cache, "sub").mkdirs();
        for (int i = 0; i < sizes.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(cache, (i % 2 == 0 ? "" : "sub/") + "f" + i))) {
                out.write(new byte[sizes[i]]);
            }
        }
        return cache;
    }

    private static final List<Process> processes = new ArrayList<>();

    /**
     * Starts a real process whose command name is the package name.
     */
    public static void startProcess(String packageName) throws IOException {
        processes.add(new ProcessBuilder("bash", "-c", "exec -a " + packageName + " sleep 600").start());
    }

    public static void stopProcesses() {
        for (Process process : processes) {
            process.destroy();
        }
        processes.clear();
    }

    /**
     * Creates the service, registers its binder for bindService and hands it the intents that
     * were sent to it with startService.
     */
    public static <T extends Service> T startService(Class<T> type) {
        final T service = Robolectric.buildService(type).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type), service.onBind(null));
        return service;
    }

    public static void deliverStarts(Service service) {
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Lays the list out and returns the row whose text is the label.
     */
    public static View row(RecyclerView recycler, String label) {
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final TextView text = recycler.getChildAt(i).findViewById(R.id.text);
            if (label.equals(text.getText().toString())) {
                return recycler.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
