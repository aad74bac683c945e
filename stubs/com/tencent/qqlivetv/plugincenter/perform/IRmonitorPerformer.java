/*
 * Stand-in for the host app's plug-in interface: the host loads RmonitorPerformer as this type.
 */
package com.tencent.qqlivetv.plugincenter.perform;

public interface IRmonitorPerformer {
    void initModules();

    void monitorObject(Object obj);

    void abolish();
}
