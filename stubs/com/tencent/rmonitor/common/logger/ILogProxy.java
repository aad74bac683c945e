/*
 * Replacement for the monitoring SDK's log proxy interface (own code).
 */
package com.tencent.rmonitor.common.logger;

public interface ILogProxy {
    void doLog(LogState state, String... data);

    void flush(String filePath);
}
