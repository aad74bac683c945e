/*
 * Replacement for the monitoring SDK's leak inspector (own code): an object still reachable after
 * ROUNDS garbage collections, DELAY_MS after startInspect, is a leak; the heap is dumped (by
 * HotSpot, as the Android host here runs on the JVM) and zipped, and an issue report is written.
 */
package com.tencent.rmonitor.memory.leakdetect;

import android.os.Handler;
import android.os.Looper;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.tencent.rmonitor.RMonitor;
import com.tencent.rmonitor.base.meta.InspectUUID;
import com.tencent.rmonitor.base.plugin.listener.IMemoryLeakListener;
import com.tencent.rmonitor.common.logger.LogState;
import com.tencent.rmonitor.common.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemoryLeakInspector {
    private static final long DELAY_MS = 5000;
    private static final int ROUNDS = 3;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void startInspect(Object obj, IMemoryLeakListener listener) {
        if (listener.onFilter(obj)) {
            return;
        }
        String info = obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
        WeakReference<Object> ref = new WeakReference<>(obj);
        HANDLER.postDelayed(() -> {
            for (int round = 1; round <= ROUNDS; round++) {
                Runtime.getRuntime().gc();
                if (ref.get() == null) {
                    return;
                }
                listener.onCheckingLeaked(round, info);
            }
            if (listener.onLeaked(new InspectUUID(info))) {
                dump(info, listener);
            }
        }, DELAY_MS);
    }

    /** Drops every pending check. */
    public static void stopAll() {
        HANDLER.removeCallbacksAndMessages(null);
    }

    private static void dump(String info, IMemoryLeakListener listener) {
        listener.onPrepareDump(info);
        File hprof = new File(RMonitor.dir(), "leak_" + System.currentTimeMillis() + ".hprof");
        File zip = new File(hprof.getPath() + ".zip");
        boolean success = false;
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), true);
            listener.onHprofDumped(hprof.getPath());
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry(hprof.getName()));
                Files.copy(hprof.toPath(), out);
            }
            success = hprof.delete();
        } catch (Exception e) {
            Logger.INSTANCE.log(LogState.ERROR, "heap dump failed:", e.toString());
        }
        listener.onFinishDump(success, info, zip.getPath());
        RMonitor.reportIssue("leak", info + (success ? ", dump " + zip.getPath() : ""));
    }
}
