package com.lanvenex.rmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.rmonitor.RMonitor;
import com.tencent.rmonitor.base.meta.InspectUUID;
import com.tencent.rmonitor.common.logger.LogState;
import com.tencent.rmonitor.common.logger.Logger;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RmonitorPerformerTest {
    /**
     * Left without its closing brace so a test can append "}" or extra keys such as
     * ",\"log_level\":5}".
     */
    private static final String ON = "{\"enable_rmonitor\":true,\"write_rmonitor_log\":true,\"monitors\":[\"java_crash\"]";
    /**
     * JUnit makes a new instance for each test method, so this copy holds the properties as they
     * were before that test set any.
     */
    private final Properties mSaved = (Properties) System.getProperties().clone();
    private final RmonitorPerformer mPerformer = new RmonitorPerformer();

    @After
    public void tearDown() {
        mPerformer.abolish();
        System.setProperties(mSaved);
    }

    /** Runs initModules with this config and a guid; tells whether RMonitor was started. */
    private static boolean init(RmonitorPerformer performer, String cfg) {
        System.setProperty("rmonitor_plugin_cfg", cfg);
        // Keeps a guid the test already set, including the empty one in
        // staysOffWithoutAUsableConfigOrGuid; getProperty gives the default only when the property
        // is unset.
        System.setProperty("guid", System.getProperty("guid", "guid-1"));
        performer.initModules();
        // ShadowLog keeps every line since it was last cleared, so a start logged by an earlier
        // init in the same test also makes this true.
        return logs("RmonitorPerformer").stream().anyMatch(line -> line.startsWith("startRmonitor: sdkVersion"));
    }

    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> lines.add(item.msg));
        return lines;
    }

    private static JSONObject report(String type) throws Exception {
        // Report names are type_uuid.json, as RMonitor.reportIssue writes them; only the first
        // file listed is read, so each test expects at most one report of a type.
        File[] files = RMonitor.dir().listFiles((dir, name) -> name.startsWith(type + "_") && name.endsWith(".json"));
        return files.length == 0 ? null : new JSONObject(new String(Files.readAllBytes(files[0].toPath())));
    }

    @Test
    public void initModulesStartsTheStableMonitors() {
        // The empty name and "cpu" are expected to be dropped, leaving the two stable monitors in
        // config order; each line passed through the log proxy is expected to end with a space.
        init(mPerformer, "{\"enable_rmonitor\":true,\"write_rmonitor_log\":true,\"monitors\":[\"\",\"activity_leak\",\"cpu\",\"java_crash\"]}");
        assertTrue(logs("RmonitorPerformer").get(2).endsWith("monitors=[activity_leak, java_crash], debug_mode=false"));
        assertEquals(List.of("monitor started: activity_leak ", "monitor started: java_crash "), logs("RMonitorLog"));
    }

    @Test
    public void issueReportHoldsTheSixHostValues() throws Exception {
        String[] values = {"top_page_frame_cnt", "12", "recording_start_up_fps", "true", "dev_level", "2", "debug", "true",
                "qua", "QUA", "cookie", "c=1"};
        for (int i = 0; i < values.length; i += 2) {
            System.setProperty(values[i], values[i + 1]);
        }
        init(mPerformer, ON + "}");
        // Once java_crash is started, the default handler is RMonitor's crash handler, so calling
        // it directly writes a crash report without a real crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        // The keys come out sorted because reportIssue gathers user data into a TreeMap; for
        // example top_page_frame_cnt=12 is expected as _userParam_sceneFrameCnt.
        assertEquals("{\"_userParam_cookie\":\"c=1\",\"_userParam_debugBuild\":\"true\",\"_userParam_devLevel\":\"2\","
                + "\"_userParam_qua\":\"QUA\",\"_userParam_recordingStartUpFps\":\"true\",\"_userParam_sceneFrameCnt\":\"12\"}",
                report("crash").getJSONObject("user_data").toString());
    }

    @Test
    public void heldObjectGoesThroughTheLeakCallbacksIntoAReport() throws Exception {
        init(mPerformer, ON + "}");
        // Set after init. Without it, onLeaked shows no toast, as noToastWhenDebugLoggingIsOff
        // checks.
        System.setProperty("tvlog_debug", "true");
        Object held = new Object();
        mPerformer.monitorObject(held);
        // A minute of looper time passes the inspector's 5000 ms delay; the three onCheckingLeaked
        // lines match its three rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("[onFilter, onCheckingLeaked, onCheckingLeaked, onCheckingLeaked, onPrepareDump, onHprofDumped, onFinishDump true]",
                logs("RmonitorPerformer").stream().filter(line -> line.startsWith("on"))
                        .map(line -> line.replaceAll(" [^t].*|，.*", "")).collect(Collectors.toList()).toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(held.getClass().getName()));
        // The inspector adds the zip path to the report detail only when the dump succeeded, so
        // this also checks success.
        assertTrue(report("leak").getString("detail").endsWith(".zip"));
    }

    @Test
    public void monitorObjectDoesNothingWhileOff() {
        init(mPerformer, "");
        mPerformer.monitorObject(new Object());
        assertFalse(logs("RmonitorPerformer").stream().anyMatch(line -> line.startsWith("onFilter")));
    }

    @Test
    public void abolishStopsTheChecks() throws Exception {
        init(mPerformer, ON + "}");
        Object held = new Object();
        mPerformer.monitorObject(held);
        mPerformer.abolish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Abolishing before the delay must drop the pending check, so no round runs and no leak
        // report is written.
        assertFalse(logs("RmonitorPerformer").stream().anyMatch(line -> line.startsWith("onCheckingLeaked")));
        assertNull(report("leak"));
    }

    @Test
    public void logProxyPassesSdkLinesByLevelAndFlushes() {
        // Logger passes a state only when its ordinal is below the level, so level 5 lets all five
        // states, ordinals 0 to 4, through.
        init(mPerformer, ON + ",\"log_level\":5}");
        // Drops the start-up lines so the list below holds only the five lines logged here.
        ShadowLog.clear();
        for (LogState state : LogState.values()) {
            Logger.INSTANCE.log(state, state.name(), "x");
        }
        mPerformer.abolish();
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("RMonitorLog").forEach(item -> lines.add(item.type + " " + item.msg));
        // The leading number is the android.util.Log priority: ERROR 6, WARN 5, INFO 4, DEBUG 3,
        // VERBOSE 2.
        assertEquals(List.of("6 ERROR x ", "5 WARN x ", "4 INFO x ", "3 DEBUG x ", "2 VERBOS x "), lines);
        // After the clear, the first performer line comes from abolish's flush and names the log
        // file that Logger keeps in RMonitor.dir().
        assertTrue(logs("RmonitorPerformer").get(0).endsWith("rmonitor/rmonitor.log"));
    }

    @Test
    public void staysOffWithoutAUsableConfigOrGuid() {
        // Confirms the baseline config does start, so the failures below come from the config or
        // the guid alone.
        assertTrue(init(new RmonitorPerformer(), ON + "}"));
        // The cases are an empty config, malformed JSON, a disabled config, and an enabled config
        // with no stable monitor.
        for (String cfg : new String[] {"", "{not json", "{\"enable_rmonitor\":false,\"monitors\":[\"java_crash\"]}",
                "{\"enable_rmonitor\":true,\"monitors\":[\"\",\"cpu\"]}"}) {
            ShadowLog.clear();
            assertFalse(cfg, init(new RmonitorPerformer(), cfg));
        }
        System.setProperty("guid", "");
        assertFalse(init(new RmonitorPerformer(), ON + "}"));
    }

    @Test
    public void configIsReadOnce() {
        init(mPerformer, "");
        // The same performer ignores a later, usable config, so no start is logged.
        assertFalse(init(mPerformer, ON + "}"));
    }

    @Test
    public void writeRmonitorLogFalseDropsLinesAndFlush() {
        init(mPerformer, "{\"enable_rmonitor\":true,\"monitors\":[\"java_crash\"]}");
        // ERROR has ordinal 0, below any positive level, so Logger's level check passes it; its
        // absence must come from write_rmonitor_log being unset.
        Logger.INSTANCE.log(LogState.ERROR, "dropped");
        mPerformer.abolish();
        assertEquals(List.of(), logs("RMonitorLog"));
        assertFalse(logs("RmonitorPerformer").stream().anyMatch(line -> line.startsWith("flush")));
    }

    @Test
    public void logLevelFiltersSdkLines() {
        // With level 2, WARN (ordinal 1) passes and INFO (ordinal 2) is dropped.
        init(mPerformer, ON + ",\"log_level\":2}");
        Logger.INSTANCE.log(LogState.INFO, "dropped");
        Logger.INSTANCE.log(LogState.WARN, "kept");
        assertEquals(List.of("kept "), logs("RMonitorLog"));
    }

    @Test
    public void noToastWhenDebugLoggingIsOff() {
        // Called without init or tvlog_debug; true is the answer that asks the inspector to dump
        // the heap.
        assertTrue(mPerformer.onLeaked(new InspectUUID("obj")));
        assertNull(ShadowToast.getLatestToast());
    }
}
