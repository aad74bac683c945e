/*
 * Replacement for the monitoring SDK's log states (own code). A line passes when its ordinal is
 * below the log level set as property 104.
 */
package com.tencent.rmonitor.common.logger;

public enum LogState {
    ERROR, WARN, INFO, DEBUG, VERBOS
}
