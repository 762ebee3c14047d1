package com.quatarex.hugo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quatarex.hugo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "live";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "2.8";
}
