/*
 * Replacement for the monitoring SDK's logger (own code): lines that pass the level set as property
 * 104 (all, in debug mode) go to rmonitor.log and to the proxy; flush() hands the proxy that path.
 */
package com.tencent.rmonitor.common.logger;

import com.tencent.bugly.common.utils.DebugConfig;
import com.tencent.rmonitor.RMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Logger {
    public static final Logger INSTANCE = new Logger();
    private volatile ILogProxy mProxy;

    public void setLogProxy(ILogProxy proxy) {
        mProxy = proxy;
    }

    public void log(LogState state, String... data) {
        Object level = RMonitor.getProperty(104);
        int maxLevel = level instanceof Integer ? (Integer) level : RMonitor.LEVEL_INFO;
        if (state.ordinal() >= maxLevel && !DebugConfig.INSTANCE.isDebugMode()) {
            return;
        }
        File file = logFile();
        if (file != null) {
            try {
                Files.write(file.toPath(), (state + " " + String.join(" ", data) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
        ILogProxy proxy = mProxy;
        if (proxy != null) {
            proxy.doLog(state, data);
        }
    }

    public void flush() {
        File file = logFile();
        ILogProxy proxy = mProxy;
        if (file != null && proxy != null) {
            proxy.flush(file.getPath());
        }
    }

    private static File logFile() {
        File dir = RMonitor.dir();
        return dir == null ? null : new File(dir, "rmonitor.log");
    }
}
