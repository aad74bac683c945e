/*
 * Replacement for the monitoring SDK's leak identity (own code): one inspected object.
 */
package com.tencent.rmonitor.base.meta;

import java.util.UUID;

public class InspectUUID {
    public final String uuid = UUID.randomUUID().toString();
    public final String objInfo;

    public InspectUUID(String objInfo) {
        this.objInfo = objInfo;
    }

    @Override
    public String toString() {
        return objInfo + " (" + uuid + ")";
    }
}
