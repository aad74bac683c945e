package com.lanvenex.utils.log;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

/**
 * The project's log helper; it hands on to the host log.
 */
public class TVCommonLog {
    public static boolean isDebug() {
        return TvLog.isDebug();
    }

    public static void i(String tag, String msg) {
        TvLog.i(tag, msg);
    }
}
