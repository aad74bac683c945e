package com.lanvenex.rmonitor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanvenex.rmonitor";
    public static final String BK_CI_BUILD_ID = "b-29a4612b8a424608b088b6d075bc719a";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean IS_BUILT_BY_RDM = Boolean.parseBoolean("true");
    public static final boolean IS_DEBUG_LOG_OPEN = Boolean.parseBoolean("false");
    public static final boolean MINI_APP_BY_RDM = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.0.21";
}
