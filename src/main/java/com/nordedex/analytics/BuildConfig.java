package com.nordedex.analytics;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String DEFAULT_SERVER_URL = "https://collector.example";
    public static final String DEFAULT_SERVER_URL_CN = "https://collector-cn.example";
    public static final String LIBRARY_PACKAGE_NAME = "com.nordedex.analytics";
    public static final String SDK_VERSION = "android-1.3.0";
    public static final String BUILD_TYPE = "release";
}
