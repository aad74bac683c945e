/*
 * Replacement for the monitoring SDK's issue data collector interface (own code): registered as
 * property 217, asked for user data for each issue report.
 */
package com.tencent.rmonitor.base.plugin.listener;

import com.tencent.rmonitor.custom.ICustomDataEditorForIssue;

public interface ICustomDataCollectorForIssue {
    void collectCustomData(String id, String processName, ICustomDataEditorForIssue entity);
}
