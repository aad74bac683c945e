/*
 * Replacement for the monitoring SDK's debug switch (own code). In debug mode the SDK's Logger
 * passes lines of every level, whatever log level was set as property 104.
 */
package com.tencent.bugly.common.utils;

public class DebugConfig {
    public static final DebugConfig INSTANCE = new DebugConfig();
    private volatile boolean mDebugMode;

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }
}
