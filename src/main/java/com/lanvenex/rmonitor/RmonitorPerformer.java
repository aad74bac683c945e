/*
 * Reads a JSON config entry to decide whether to start RMonitor performance monitoring; if it is
 * on, passes the app's identity, version and log level to RMonitor and starts the listed monitors.
 * initModules must run first: it loads the config once into instance fields, and startRmonitor,
 * monitorObject and the log proxy all read those fields. The same instance is registered with
 * RMonitor as the issue data collector, which attaches page and device details to each report, and
 * as the memory leak listener, whose callbacks mostly log. RMonitor's own log lines are routed
 * through an inner proxy into TvLog.
 */
package com.lanvenex.rmonitor;

import android.app.Application;
import android.text.TextUtils;

import com.lanvenex.utils.log.TVCommonLog;
import com.tencent.bugly.common.utils.DebugConfig;
import com.tencent.qqlivetv.plugincenter.perform.IRmonitorPerformer;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.uikit.widget.TvToastUtil;
import com.tencent.rmonitor.RMonitor;
import com.tencent.rmonitor.RMonitorConstants;
import com.tencent.rmonitor.base.meta.InspectUUID;
import com.tencent.rmonitor.base.plugin.listener.ICustomDataCollectorForIssue;
import com.tencent.rmonitor.base.plugin.listener.IMemoryLeakListener;
import com.tencent.rmonitor.common.logger.ILogProxy;
import com.tencent.rmonitor.common.logger.LogState;
import com.tencent.rmonitor.common.logger.Logger;
import com.tencent.rmonitor.custom.ICustomDataEditorForIssue;
import com.tencent.rmonitor.memory.leakdetect.MemoryLeakInspector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过代码注册 RMonitor 性能优化工具组件
 */
public class RmonitorPerformer implements IRmonitorPerformer, ICustomDataCollectorForIssue, IMemoryLeakListener {

    private static final String TAG = "RmonitorPerformer";
    /**
     * Read once when the class loads; it sets the defaults below for log level and log writing,
     * which the config can override.
     */
    private static final boolean DEBUG = TvLog.isDebug();
    private static final String APP_ID = "YOUR_RMONITOR_APP_ID";
    private static final String APP_KEY = "YOUR_RMONITOR_APP_KEY";
    /**
     * Key under which the JSON config is fetched from the common config; the CFG_KEY constants
     * below are field names inside that JSON.
     */
    public static final String RMONITOR_PLUGIN_CFG = "rmonitor_plugin_cfg";
    private static final String CFG_KEY_ENABLE_RMONITOR = "enable_rmonitor";
    private static final String CFG_KEY_MONITORS = "monitors";
    private static final String CFG_KEY_LOG_LEVEL = "log_level";
    private static final String CFG_KEY_WRITE_RMONITOR_LOG = "write_rmonitor_log";
    private static final String CFG_KEY_DEBUG_MODE = "debug_mode";

    /**
     * Key names for the user data attached to each issue in collectCustomData.
     */
    private static final String USER_PARAM_SCENE_FRAME_CNT = "_userParam_sceneFrameCnt";
    private static final String USER_PARAM_RECORDING_START_UP_FPS = "_userParam_recordingStartUpFps";
    private static final String USER_PARAM_DEV_LEVEL = "_userParam_devLevel";
    private static final String USER_PARAM_DEBUG_BUILD = "_userParam_debugBuild";
    private static final String USER_PARAM_QUA = "_userParam_qua";
    private static final String USER_PARAM_COOKIE = "_userParam_cookie";

    /**
     * 未加载配置前为null，视为关闭
     */
    private Boolean mEnabled = null;
    /**
     * 默认debug_mode为false
     */
    private boolean mRMonitorDebugMode = false;
    private int mRMonitorLogLevel = DEBUG ? RMonitor.LEVEL_VERBOS : RMonitor.LEVEL_INFO;
    private boolean mWriteRMonitorLog = DEBUG;
    /**
     * Monitor names from the config that passed the stable-list check, in config order and with
     * any duplicates kept; a non-empty list is required both to start RMonitor and to inspect
     * objects.
     */
    private final ArrayList<String> mEnabledMonitors = new ArrayList<>();

    /**
     * Loads the config if needed, then starts RMonitor only when it is enabled and at least one
     * stable monitor remains; a missing, empty or unparsable config leaves everything off.
     */
    public void initModules() {
        // 读取配置
        loadRmonitorCfg();
        if (mEnabled != null && mEnabled && !mEnabledMonitors.isEmpty()) {
            startRmonitor();
        }
    }

    public void abolish() {
        RMonitor.abolish();
    }

    private void loadRmonitorCfg() {
        // The config is read at most once per instance; once mEnabled is set, later calls keep the
        // first result, so the monitor list is never appended twice.
        if (mEnabled != null) {
            return;
        }
        try {
            String cfg = AppSettingProxy.getInstance().getCommonConfig(RMONITOR_PLUGIN_CFG);
            TvLog.i(TAG, "loadRmonitorCfg: cfg=" + cfg);
            if (TextUtils.isEmpty(cfg)) {
                mEnabled = false;
                return;
            }
            JSONObject json = new JSONObject(cfg);
            // Enabled is set before the other fields are parsed; if anything after this throws,
            // the catch sets it back to false so RMonitor will not start with a half-read list.
            mEnabled = json.optBoolean(CFG_KEY_ENABLE_RMONITOR, false);
            // A missing or non-numeric field keeps the build-dependent default, so the JSON only
            // needs to name what it changes.
            mRMonitorLogLevel = json.optInt(CFG_KEY_LOG_LEVEL, mRMonitorLogLevel);
            mWriteRMonitorLog = json.optBoolean(CFG_KEY_WRITE_RMONITOR_LOG, mWriteRMonitorLog);
            mRMonitorDebugMode = json.optBoolean(CFG_KEY_DEBUG_MODE, mRMonitorDebugMode);
            JSONArray jArr = json.optJSONArray(CFG_KEY_MONITORS);
            int length = jArr == null ? 0 : jArr.length();
            // Example: monitors ["", X, Y] with only X in STABLE_MONITOR gives mEnabledMonitors
            // [X]; the empty entry is skipped silently and Y with a warning.
            for (int i = 0; i < length; i++) {
                String monitorName = jArr.getString(i);
                if (TextUtils.isEmpty(monitorName)) {
                    continue;
                }
                if (!RMonitorConstants.MonitorName.STABLE_MONITOR.contains(monitorName)) {
                    TvLog.w(TAG, "loadRmonitorCfg: not stable! monitorName=" + monitorName);
                    continue;
                }
                mEnabledMonitors.add(monitorName);
            }
            TvLog.i(TAG, "loadRmonitorCfg: enable=" + mEnabled
                    + ", log_level=" + mRMonitorLogLevel
                    + ", write_rmonitor_log=" + mWriteRMonitorLog
                    + ", monitors=" + mEnabledMonitors
                    + ", debug_mode=" + mRMonitorDebugMode);
        } catch (Throwable e) {
            mEnabled = false;
            TvLog.e(TAG, e);
        }
    }

    /**
     * Needs loadRmonitorCfg to have run, since it reads the parsed log level, debug mode and
     * monitor list.
     */
    private void startRmonitor() {
        AppSettingProxy appSettingProxy = AppSettingProxy.getInstance();
        String guid = appSettingProxy.getGUID();
        // Without a guid it returns before any property is set, so RMonitor is neither configured
        // nor started.
        if (TextUtils.isEmpty(guid)) {
            TvLog.e(TAG, "startRmonitor: missing guid! fail to start rmonitor");
            return;
        }
        String versionName = appSettingProxy.getAppVersionName();
        Application application = appSettingProxy.getApplication();
        String qimei = appSettingProxy.getTvQIMEI();
        String appVersionMode = DEBUG ? "Debug" : "Release";
        String ciBuildNo = appSettingProxy.getCiBuildNo();
        TvLog.i(TAG, "startRmonitor: sdkVersion=4.4.5.1"
                + ", guid=" + guid
                + ", appVersion=" + versionName
                + ", qimei=" + qimei
                + ", appVersionMode=" + appVersionMode
                + ", logLevel=" + mRMonitorLogLevel
                + ", application=" + application
                + ", buildNumber=" + ciBuildNo
        );
        // Debug mode is forced on for a debug build whose settings did not come from the server,
        // or when the config asks for it; it is only ever switched on here, never off.
        boolean isTestKey = DEBUG && !appSettingProxy.isFromServer();
        if (mRMonitorDebugMode || isTestKey) {
            DebugConfig.INSTANCE.setDebugMode(true);
        }
        // The proxy is installed before properties are set and monitors start, so RMonitor
        // messages from this point on go through RMonitorLogImpl.
        Logger.INSTANCE.setLogProxy(new RMonitorLogImpl());
        // application
        RMonitor.setProperty(107, application);
        // app key
        RMonitor.setProperty(100, APP_KEY);
        // app id
        RMonitor.setProperty(101, APP_ID);
        // app version
        RMonitor.setProperty(103, versionName);
        // build number
        RMonitor.setProperty(109, ciBuildNo);
        // user id
        RMonitor.setProperty(102, guid);
        // device id
        RMonitor.setProperty(106, qimei);
        // log level
        RMonitor.setProperty(104, mRMonitorLogLevel);
        // app version mode
        RMonitor.setProperty(112, appVersionMode);
        // custom data collector for issue
        RMonitor.addProperty(217, this);
        // memory leak listener
        RMonitor.addProperty(201, this);
        // Starts only the monitors that passed the stable-list filter.
        RMonitor.startMonitors(mEnabledMonitors);
    }

    @Override
    public void collectCustomData(String id, String processName, ICustomDataEditorForIssue entity) {
        // Each value is turned into a string; if any getter throws, the entries already put stay,
        // the rest are skipped, and the error is only logged.
        try {
            AppSettingProxy appSettingProxy = AppSettingProxy.getInstance();
            entity.putUserData(USER_PARAM_SCENE_FRAME_CNT, String.valueOf(appSettingProxy.getTopPageFrameCnt()));
            entity.putUserData(USER_PARAM_RECORDING_START_UP_FPS, String.valueOf(appSettingProxy.isRecordingStartUpFps()));
            entity.putUserData(USER_PARAM_DEV_LEVEL, String.valueOf(appSettingProxy.getDevLevel()));
            entity.putUserData(USER_PARAM_DEBUG_BUILD, String.valueOf(appSettingProxy.isDebug()));
            entity.putUserData(USER_PARAM_QUA, appSettingProxy.getQUA());
            entity.putUserData(USER_PARAM_COOKIE, appSettingProxy.getCommonCookie());
        } catch (Throwable e) {
            TvLog.e(TAG, e);
        }
    }

    @Override
    public void onFinishDump(boolean success, String objInfo, String zipFile) {
        TVCommonLog.i(TAG, "onFinishDump " + success + "， objInfo: " + objInfo + "， zipPath: " + zipFile);
    }

    @Override
    public void onHprofDumped(String hprofPath) {
        TVCommonLog.i(TAG, "onHprofDumped " + hprofPath);
    }

    @Override
    public List<String> onPrepareDump(String objInfo) {
        TVCommonLog.i(TAG, "onPrepareDump " + objInfo);
        return null;
    }

    @Override
    public void onCheckingLeaked(int count, String objInfo) {
        if (TVCommonLog.isDebug()) {
            TVCommonLog.i(TAG, "onCheckingLeaked " + count + "， objInfo: " + objInfo);
        }
    }

    @Override
    public boolean onFilter(Object fragment) {
        TVCommonLog.i(TAG, "onFilter " + fragment);
        return false;
    }

    @Override
    public boolean onLeaked(InspectUUID uuid) {
        AppSettingProxy appSettingProxy = AppSettingProxy.getInstance();
        // The toast appears only when debug logging is on; otherwise a leak has no visible effect
        // from this method, which still returns true.
        if (TVCommonLog.isDebug()) {
            TvToastUtil.showToast(appSettingProxy.getApplication().getApplicationContext(), "发生了内存泄漏，请检查：" + uuid.toString());
        }
        return true;
    }

    /**
     * Hands an object to the leak inspector with this instance as listener; it does nothing until
     * the config has loaded with monitoring enabled and a non-empty list, so it should be called
     * after initModules.
     */
    public void monitorObject(Object fragment) {
        if (mEnabled != null && mEnabled && !mEnabledMonitors.isEmpty()) {
            MemoryLeakInspector.startInspect(fragment, this);
        }
    }

    /**
     * Inner rather than static, so each call reads the outer mWriteRMonitorLog as it is at that
     * moment; when it is false, both logging and flush do nothing.
     */
    private class RMonitorLogImpl implements ILogProxy {

        private static final String LOG_TAG = "RMonitorLog";
        private final ThreadLocal<StringBuilder> mMsgBuilder = new ThreadLocal<>();

        @Override
        public void doLog(LogState state, String... data) {
            if (!mWriteRMonitorLog) {
                return;
            }
            // States not listed here fall through and are dropped.
            switch (state) {
                case ERROR:
                    TvLog.e(LOG_TAG, buildLogMsg(data));
                    break;
                case WARN:
                    TvLog.w(LOG_TAG, buildLogMsg(data));
                    break;
                case INFO:
                    TvLog.i(LOG_TAG, buildLogMsg(data));
                    break;
                case DEBUG:
                    TvLog.d(LOG_TAG, buildLogMsg(data));
                    break;
                case VERBOS:
                    TvLog.v(LOG_TAG, buildLogMsg(data));
                    break;
            }
        }

        /**
         * Reuses one StringBuilder per thread, cleared on each call, so concurrent loggers never
         * share a buffer. Each part is followed by a space: ["a", "b"] becomes "a b ", a null
         * array gives an empty string, and a null element is appended as "null".
         */
        private String buildLogMsg(String[] data) {
            StringBuilder stringBuilder = mMsgBuilder.get();
            if (stringBuilder == null) {
                stringBuilder = new StringBuilder();
                mMsgBuilder.set(stringBuilder);
            } else {
                stringBuilder.setLength(0);
            }
            if (data != null) {
                for (String part : data) {
                    stringBuilder.append(part);
                    stringBuilder.append(" ");
                }
            }
            return stringBuilder.toString();
        }

        @Override
        public void flush(String filePath) {
            if (!mWriteRMonitorLog) {
                return;
            }
            // Only records the requested path under the outer TAG; nothing is written to that file
            // here.
            TvLog.i(TAG, "flush: " + filePath);
        }
    }
}
