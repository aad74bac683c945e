/*
 * Stand-in for the host app's log: android.util.Log; isDebug() reads the system property tvlog_debug.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;

public class TvLog {
    public static boolean isDebug() { return Boolean.getBoolean("tvlog_debug"); }

    public static void v(String tag, String msg) { Log.v(tag, msg); }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void i(String tag, String msg) { Log.i(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }

    public static void e(String tag, Throwable e) { Log.e(tag, e.toString(), e); }
}
