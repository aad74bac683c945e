/*
 * Stand-in for the host app's settings proxy. Each value is the system property its getter names
 * (getCommonConfig(key) reads the property key), so a user sets them with -D options.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.app.ActivityThread;
import android.app.Application;

public class AppSettingProxy {
    private static final AppSettingProxy INSTANCE = new AppSettingProxy();

    public static AppSettingProxy getInstance() { return INSTANCE; }

    public String getCommonConfig(String key) { return System.getProperty(key, ""); }

    public String getGUID() { return System.getProperty("guid", ""); }

    public String getAppVersionName() { return System.getProperty("app_version_name", ""); }

    public Application getApplication() { return ActivityThread.currentApplication(); }

    public String getTvQIMEI() { return System.getProperty("qimei", ""); }

    public String getCiBuildNo() { return System.getProperty("ci_build_no", ""); }

    public boolean isFromServer() { return Boolean.getBoolean("from_server"); }

    public int getTopPageFrameCnt() { return Integer.getInteger("top_page_frame_cnt", 0); }

    public boolean isRecordingStartUpFps() { return Boolean.getBoolean("recording_start_up_fps"); }

    public int getDevLevel() { return Integer.getInteger("dev_level", 0); }

    public boolean isDebug() { return Boolean.getBoolean("debug"); }

    public String getQUA() { return System.getProperty("qua", ""); }

    public String getCommonCookie() { return System.getProperty("cookie", ""); }
}
