/*
 * Replacement for the monitoring SDK's leak listener interface (own code): the callbacks of
 * MemoryLeakInspector, in the order it makes them.
 */
package com.tencent.rmonitor.base.plugin.listener;

import com.tencent.rmonitor.base.meta.InspectUUID;

import java.util.List;

public interface IMemoryLeakListener {
    /** True skips the object. */
    boolean onFilter(Object obj);

    void onCheckingLeaked(int count, String objInfo);

    /** True goes on to dump the heap. */
    boolean onLeaked(InspectUUID uuid);

    List<String> onPrepareDump(String objInfo);

    void onHprofDumped(String hprofPath);

    void onFinishDump(boolean success, String objInfo, String zipFile);
}
