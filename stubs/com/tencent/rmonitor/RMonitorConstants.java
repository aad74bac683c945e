/*
 * Replacement for the monitoring SDK's constants (own code): the monitors RMonitor can start.
 */
package com.tencent.rmonitor;

import java.util.Arrays;
import java.util.List;

public class RMonitorConstants {
    public static class MonitorName {
        /** Hands each destroyed activity that stays referenced to the leak inspector. */
        public static final String ACTIVITY_LEAK = "activity_leak";
        /** Reports each uncaught exception as an issue. */
        public static final String JAVA_CRASH = "java_crash";
        public static final List<String> STABLE_MONITOR = Arrays.asList(ACTIVITY_LEAK, JAVA_CRASH);
    }
}
