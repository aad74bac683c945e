/*
 * Runs the plug-in the way the host app would, under Robolectric. It loads RmonitorPerformer
 * through the host interface, starts its modules and hands it an object to watch. It then advances
 * the main looper by a minute so delayed work can run, tears the plug-in down and prints the files
 * left in the app's rmonitor directory.
 */
package com.lanvenex.rmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qqlivetv.plugincenter.perform.IRmonitorPerformer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the host app's part, under Robolectric, with -D options (see README); not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // Echoes Android log lines, including the plug-in's and the SDK's, to standard output.
        ShadowLog.stream = System.out;
        IRmonitorPerformer performer = new RmonitorPerformer();
        performer.initModules();
        Object held = new Object();
        performer.monitorObject(held);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        performer.abolish();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rmonitor");
        // Using held here keeps the object strongly reachable until after the looper has idled, so
        // a leak check still finds it alive.
        System.out.println("held " + held + "; rmonitor files: " + Arrays.toString(dir.list()));
    }
}
