/*
 * Replacement for the monitoring SDK's issue user data editor (own code).
 */
package com.tencent.rmonitor.custom;

public interface ICustomDataEditorForIssue {
    void putUserData(String key, String value);
}
