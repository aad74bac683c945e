/*
 * Replacement for the monitoring SDK's entry point (own code): properties, issue data collectors
 * (217), leak listeners (201), the stable monitors, and JSON issue reports in the app's files dir.
 */
package com.tencent.rmonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rmonitor.base.plugin.listener.ICustomDataCollectorForIssue;
import com.tencent.rmonitor.base.plugin.listener.IMemoryLeakListener;
import com.tencent.rmonitor.common.logger.LogState;
import com.tencent.rmonitor.common.logger.Logger;
import com.tencent.rmonitor.memory.leakdetect.MemoryLeakInspector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class RMonitor {
    /** Log levels: 0 off, then 1 error, 2 warn, 3 info, 4 debug, 5 verbose. */
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_VERBOS = 5;

    private static final Map<String, Object> PROPERTIES = new HashMap<>();
    private static final List<ICustomDataCollectorForIssue> COLLECTORS = new ArrayList<>();
    private static final List<IMemoryLeakListener> LEAK_LISTENERS = new ArrayList<>();
    private static final Set<String> STARTED = new HashSet<>();
    private static Thread.UncaughtExceptionHandler sPreviousHandler;

    private static final Thread.UncaughtExceptionHandler CRASH_HANDLER = (thread, e) -> {
        reportIssue("crash", Log.getStackTraceString(e));
        if (sPreviousHandler != null) {
            sPreviousHandler.uncaughtException(thread, e);
        }
    };

    private static final Application.ActivityLifecycleCallbacks ACTIVITY_WATCHER = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            for (IMemoryLeakListener listener : LEAK_LISTENERS) {
                MemoryLeakInspector.startInspect(activity, listener);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    };

    public static void setProperty(int key, Object value) {
        PROPERTIES.put(String.valueOf(key), value);
    }

    public static Object getProperty(int key) {
        return PROPERTIES.get(String.valueOf(key));
    }

    public static void addProperty(int key, Object value) {
        if (key == 217) {
            COLLECTORS.add((ICustomDataCollectorForIssue) value);
        } else if (key == 201) {
            LEAK_LISTENERS.add((IMemoryLeakListener) value);
        }
    }

    public static void startMonitors(List<String> names) {
        for (String name : names) {
            if (!RMonitorConstants.MonitorName.STABLE_MONITOR.contains(name) || !STARTED.add(name)) {
                continue;
            }
            if (name.equals(RMonitorConstants.MonitorName.ACTIVITY_LEAK)) {
                ((Application) getProperty(107)).registerActivityLifecycleCallbacks(ACTIVITY_WATCHER);
            } else {
                sPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(CRASH_HANDLER);
            }
            Logger.INSTANCE.log(LogState.INFO, "monitor started:", name);
        }
    }

    public static void abolish() {
        if (STARTED.remove(RMonitorConstants.MonitorName.ACTIVITY_LEAK)) {
            ((Application) getProperty(107)).unregisterActivityLifecycleCallbacks(ACTIVITY_WATCHER);
        }
        if (STARTED.remove(RMonitorConstants.MonitorName.JAVA_CRASH)) {
            Thread.setDefaultUncaughtExceptionHandler(sPreviousHandler);
        }
        COLLECTORS.clear();
        LEAK_LISTENERS.clear();
        MemoryLeakInspector.stopAll();
        Logger.INSTANCE.flush();
    }

    /** Logs, dumps and reports go here; null before the application is set. */
    public static File dir() {
        Application application = (Application) getProperty(107);
        if (application == null) {
            return null;
        }
        File dir = new File(application.getFilesDir(), "rmonitor");
        dir.mkdirs();
        return dir;
    }

    public static void reportIssue(String type, String detail) {
        String id = UUID.randomUUID().toString();
        Map<String, String> userData = new TreeMap<>();
        for (ICustomDataCollectorForIssue collector : COLLECTORS) {
            collector.collectCustomData(id, Application.getProcessName(), userData::put);
        }
        try {
            Map<String, Object> properties = new TreeMap<>(PROPERTIES);
            properties.keySet().removeAll(List.of("104", "107"));
            JSONObject report = new JSONObject().put("type", type).put("detail", detail)
                    .put("properties", new JSONObject(properties)).put("user_data", new JSONObject(userData));
            File file = new File(dir(), type + "_" + id + ".json");
            Files.write(file.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
            Logger.INSTANCE.log(LogState.INFO, "issue report:", file.getPath());
        } catch (Exception e) {
            Logger.INSTANCE.log(LogState.ERROR, "issue report failed:", e.toString());
        }
    }
}
