/*
 * Keeps a per-package ignore list in the private "ignore_list" preferences and runs two AsyncTask
 * jobs: one builds the installed-app list merged with ignore state and memory figures, the other
 * kills processes and measures the change in available memory. loadIgnored is the only code that
 * reads the stored entries; addIgnored and removeIgnored write them, and LoadTask reads them at
 * the start of every scan, so changes made before loadApps show up in that scan. The tasks do
 * their work on a background thread and call their listeners on the main thread. addIgnored and
 * removeIgnored call back on the caller's own thread.
 */
package pro.ralbera.app.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.listener.Callbacks;

/**
 * Implementing Callbacks adds no methods; it only lets the nested AppsListener, ClearListener and
 * IgnoreListener types be named without qualification.
 */
public class IgnoreManager implements Callbacks {

    private static void log(String msg) {
        // No-op: logging is turned off.
    }

    public void init() {

    }

    /**
     * Rebuilds ignored entries from preferences whose keys are package names and whose values are
     * "icon##labelRes##label". The split limit of 3 keeps any "##" inside the label, so
     * "12##34##A##B" gives icon 12, labelRes 34 and label "A##B". Non-string values, values with
     * fewer than three parts and values with non-numeric numbers are dropped without error, so a
     * corrupt entry is missing from the result but stays stored.
     */
    @NonNull
    private static List<ProcessInfo> loadIgnored(@NonNull Context context) {
        final SharedPreferences prefIgnoreList = context.getSharedPreferences("ignore_list", Context.MODE_PRIVATE);
        ProcessInfo app;
        List<ProcessInfo> ignored = new ArrayList<>();
        Map<String, ?> apps = prefIgnoreList.getAll();
        for (Map.Entry<String, ?> entry : apps.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                String[] split = ((String) value).split("##", 3);
                if (split.length == 3) {
                    app = new ProcessInfo();
                    app.packageName = entry.getKey();
                    app.ignored = true;
                    try {
                        app.icon = Integer.parseInt(split[0]);
                        app.labelRes = Integer.parseInt(split[1]);
                        app.label = split[2];
                    } catch (NumberFormatException | NullPointerException e) {
                        continue;
                    }
                    ignored.add(app);
                }
            }
        }
        return ignored;
    }

    /**
     * Starts a new LoadTask on every call. With includeSystem false, system apps still appear in
     * the list but get no memory figure, and unmatched elements of the a_2.a() list are left out.
     */
    public void loadApps(@NonNull Context context, AppsListener listener, boolean includeSystem) {
        new LoadTask(context, listener, includeSystem).execute();
    }

    /**
     * Reads preferences on the caller's thread, then hands the list over through the main looper.
     * With a null listener the read still happens, but nothing is sent.
     */
    public void sendIgnored(@NonNull Context context, final IgnoreListener listener) {
        final List<ProcessInfo> ignored = loadIgnored(context);
        if (listener != null) {
            // Posted, so the list arrives after the caller's own call has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onIgnoredLoaded(ignored);
                }
            });
        }
    }


    /**
     * A null killList becomes a null array, which KillTask treats as a request to kill every
     * running non-system process it can resolve. An empty list becomes an empty array, so nothing
     * is killed and the reported figure is only the drift between two memory readings.
     */
    public void killApps(@NonNull Context context, ClearListener listener, List<ProcessInfo> killList) {
        final ProcessInfo[] killArray = killList != null ? killList.toArray(new ProcessInfo[killList.size()]) : null;
        new KillTask(context, listener).execute(killArray);
    }

    /**
     * Makes two independent attempts on the same package: the public killBackgroundProcesses call,
     * then the hidden forceStopPackage reached by reflection. Each attempt has its own catch, so a
     * SecurityException from the first does not prevent the second. Any failure of the second
     * (missing method, refused access, or an exception thrown inside it) is printed and swallowed,
     * so callers never learn whether either attempt worked.
     */
    private static void killProcess(ActivityManager am, String packageName) {
        try {
            am.killBackgroundProcesses(packageName);
            log("Process killed: " + packageName);
        } catch (SecurityException e) {
            e.printStackTrace();
            log("Can't kill process: " + packageName);
        }

        try {
            Method forceStopPackage = am.getClass().getDeclaredMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(am, packageName);
            log("Process stopped: " + packageName);
        } catch (Exception e) {
            e.printStackTrace();
            log("Can't stop process: " + packageName);
        }
    }

    /**
     * Stores each entry under its package name in the "##" format that loadIgnored parses; a null
     * label is written as the text "null" by string concatenation. Entries with a null or empty
     * package name are neither stored nor reported, and a repeated package name keeps the last
     * value written. A null or empty argument returns without calling the listener. apply()
     * commits in the background, while onAdded is called at once on the caller's thread with
     * success always true.
     */
    public void addIgnored(@NonNull Context context, IgnoreListener listener, ProcessInfo... info) {
        log("addIgnored: infos=" + Arrays.toString(info));
        if (info != null && info.length != 0) {
            String value;
            final SharedPreferences prefIgnoreList = context.getSharedPreferences("ignore_list", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefIgnoreList.edit();
            List<ProcessInfo> list = new ArrayList<>();
            for (ProcessInfo app : info) {
                if (!TextUtils.isEmpty(app.packageName)) {
                    value = String.valueOf(app.icon) + "##" +
                            String.valueOf(app.labelRes) + "##" + app.label;
                    editor.putString(app.packageName, value);
                    list.add(app);
                }
            }
            editor.apply();
            if (listener != null) {
                listener.onAdded(true, list.toArray(new ProcessInfo[list.size()]));
            }
        }
    }

    /**
     * Mirrors addIgnored: each non-empty package name key is removed and reported through
     * onRemoved with success always true, on the caller's thread. A name that was never stored is
     * still reported, because removing a missing key changes nothing.
     */
    public void removeIgnored(@NonNull Context context, IgnoreListener listener, ProcessInfo... app) {
        log("removeIgnored: infos=" + Arrays.toString(app));
        if (app != null && app.length != 0) {
            final SharedPreferences prefIgnoreList = context.getSharedPreferences("ignore_list", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefIgnoreList.edit();
            List<ProcessInfo> list = new ArrayList<>();
            for (ProcessInfo info : app) {
                if (!TextUtils.isEmpty(info.packageName)) {
                    editor.remove(info.packageName);
                    list.add(info);
                }
            }
            editor.apply();
            if (listener != null) {
                listener.onRemoved(true, list.toArray(new ProcessInfo[list.size()]));
            }
        }
    }

    /**
     * loadInBackground runs on a worker thread, while onPreExecute, onProgressUpdate and
     * onPostExecute run on the main thread and forward to the AppsListener, which may be null. The
     * application context is kept instead of the passed one, so the task does not keep an Activity
     * reachable while it runs.
     */
    private static class LoadTask extends AsyncTask<Void, Integer, List<ProcessInfo>> {

        final Context context;
        final AppsListener listener;
        final boolean includeSystem;
        /**
         * Number of progress updates delivered in this run; it is reset before start and after
         * finish, so the listener sees positions counting up from 1.
         */
        private int count;

        LoadTask(Context context, AppsListener listener, boolean includeSystem) {
            this.context = context.getApplicationContext();
            this.listener = listener;
            this.includeSystem = includeSystem;
        }

        /**
         * Builds one ProcessInfo per installed application and sorts the list. It then walks the
         * a_2.a() list and, for each element whose a() value matches a package name, sets pid and
         * running and adds its total PSS. For example, with 40 installed apps and 3 elements of
         * which one has no match, the result holds 40 entries, plus one appended entry when
         * includeSystem is true, and progress goes 1/3, 2/3, 3/3.
         */
        protected List<ProcessInfo> loadInBackground(Void... voids) {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final PackageManager pm = context.getPackageManager();
            List<ProcessInfo> apps = new ArrayList<>();

            List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
            log("Installed app size: " + installedApps.size());

            long start = SystemClock.elapsedRealtime();
            log("Start create apps list at " + start);

            ProcessInfo app;
            ProcessInfo ignore;
            // Ignored entries are reused as the list items themselves, so they keep ignored
            // and get fresh fields from the installed app.
            List<ProcessInfo> ignored = IgnoreManager.loadIgnored(context);

            for (ApplicationInfo appInfo : installedApps) {
                ignore = null;
                // Linear search for each installed app, so the cost grows with installed apps
                // times ignored entries.
                for (ProcessInfo another : ignored) {
                    if (appInfo.packageName.equals(another.packageName)) {
                        ignore = another;
                        break;
                    }
                }
                if (ignore != null) {
                    app = ignore;
                } else {
                    app = new ProcessInfo();
                    app.packageName = appInfo.packageName;
                }
                app.processName = appInfo.processName;
                app.uid = appInfo.uid;
                app.icon = appInfo.icon;
                app.label = appInfo.loadLabel(pm);
                app.labelRes = appInfo.labelRes;
                app.system = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

                apps.add(app);
            }

            long end = SystemClock.elapsedRealtime();
            log("Finish create apps list at " + end + ", elapsed: " + (end - start));

            Collections.sort(apps); //sort by package name

            final List<a.b.a.a.a.a_2> processes = a.b.a.a.a_2.a();

            // A null result skips all matching, so apps come back without pid, running or memory
            // set here.
            if (processes != null) {
                log("Running app processes size: " + processes.size());
                //iterate through all memory running apps
                final ProcessInfo key = new ProcessInfo();
                // Unmatched entries are collected here and appended only after the loop, because
                // adding them to apps during the loop would break the sorted order that
                // binarySearch relies on.
                List<ProcessInfo> addList = new ArrayList<>();
                for (a.b.a.a.a.a_2 process : processes) {
                    // Published once per element, before any skip, so the listener's count reaches
                    // processes.size() even for elements that match nothing or are excluded.
                    publishProgress(processes.size());
                    app = null;
                    key.packageName = process.a();
                    //search in app list by package name.
                    int index = Collections.binarySearch(apps, key);
                    // The binarySearch result is meaningful only because apps was sorted above
                    // with the same natural ordering; a negative index means no match.
                    if (index >= 0) {
                        app = apps.get(index);
                    } else {
                        log("App info not found by package name also: " + key.packageName);
                        if (includeSystem) {
                            // This fallback entry has a processName but no packageName, which is
                            // why KillTask falls back to processName when packageName is null.
                            app = new ProcessInfo();
                            app.processName = key.packageName;
                            app.uid = process.b;
                            app.system = true;
                            addList.add(app);
                        }
                    }

                    if (app != null) {
                        app.pid = process.d;
                        app.running = true;
                        // pid and running are set before this check, so system apps excluded by
                        // includeSystem still show as running but skip the memory query.
                        if (app.system && !includeSystem) {
                            continue;
                        }

                        // One memory query per element. The += sums PSS when several elements
                        // resolve to the same app, while pid keeps only the last one; getTotalPss
                        // reports kilobytes.
                        final Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[]{process.d});
                        app.pss += memoryInfo[0].getTotalPss();
                    }
                }
                apps.addAll(addList);
            }
            return apps;
        }

        protected void onLoaded(List<ProcessInfo> data) {
            if (listener != null) {
                listener.onLoaded(data);
            }
            count = 0;
        }

        /**
         * values[0] is the total published by loadInBackground, and count supplies the position,
         * so two elements yield (1, 2) then (2, 2).
         */
        protected void onProgress(Integer... values) {
            count++;
            if (listener != null) {
                listener.onProgress(count, values[0]);
            }
        }

        @Override
        protected List<ProcessInfo> doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(List<ProcessInfo> result) {
            onLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        @Override
        protected void onPreExecute() {
            count = 0;
            if (listener != null) {
                listener.onStart();
            }
        }

    }

    /**
     * Kills processes on a worker thread and reports the change in available memory. Start and
     * result callbacks run on the main thread through the ClearListener, which may be null.
     */
    private static class KillTask extends AsyncTask<ProcessInfo, Integer, Long> {
        final Context context;
        final ClearListener listener;

        KillTask(Context context, ClearListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        /**
         * Reads availMem before and after killing and returns after minus before. For example,
         * 1,200,000,000 bytes before and 1,350,000,000 after returns 150,000,000, and a negative
         * value is possible if memory dropped in between. A null params array kills each running
         * app process that resolves to a non-system package; otherwise every given entry is killed
         * without a system check.
         */
        protected Long killAndMeasure(ProcessInfo... params) {
            log("doInBackground: params count - " + (params != null ? params.length : 0));

            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final PackageManager pm = context.getPackageManager();
            final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

            am.getMemoryInfo(memInfo);
            final long before = memInfo.availMem;

            if (params == null) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                    ApplicationInfo appInfo = null;
                    String name = null;
                    // The process name is first tried as a package name. For
                    // "com.example.app:remote" that lookup fails, and the catch retries with
                    // "com.example.app".
                    try {
                        name = runningProcess.processName;
                        appInfo = pm.getApplicationInfo(name, 0);

                    } catch (PackageManager.NameNotFoundException e) {
                        log("App info not found by processName: " + runningProcess.processName);
                        //a process name may carry a ":suffix", so try the part before ':'
                        if (runningProcess.processName.contains(":")) {
                            name = runningProcess.processName.split(":")[0];
                            try {
                                appInfo = pm.getApplicationInfo(name, 0);
                            } catch (PackageManager.NameNotFoundException e1) {
                                log("App info not found by packageName: " + name);
                            }
                        }
                    }

                    // Only resolved, non-system packages are killed; names that resolve to nothing
                    // are skipped silently.
                    if (name != null && appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                            == 0) {
                        killProcess(am, name);
                    }
                }
            } else {
                for (ProcessInfo param : params) {
                    String packageName;
                    // packageName is preferred. Entries built without one, such as LoadTask's
                    // fallback entries, use processName with any ":suffix" removed.
                    if (param.packageName != null) {
                        packageName = param.packageName;
                    } else {
                        if (param.processName.contains(":")) {
                            packageName = param.processName.split(":")[0];
                        } else {
                            packageName = param.processName;
                        }
                    }
                    killProcess(am, packageName);
                }
            }

            am.getMemoryInfo(memInfo);
            return memInfo.availMem - before;
        }

        protected void onResult(Long result) {
            if (listener != null) {
                listener.onFinished(result);
            }
        }

        protected void onProgress(Integer... values) {
            if (listener != null) {
                listener.onCleanProgress(values[0], values[1]);
            }
        }

        @Override
        protected Long doInBackground(ProcessInfo... params) {
            return killAndMeasure(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            onResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onCleanStarted();
            }
        }
    }
}
