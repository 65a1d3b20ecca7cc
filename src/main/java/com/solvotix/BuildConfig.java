package com.solvotix;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solvotix";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.1.0-alpha";
    public static final int VERSION_CODE = 1;
    public static final String DEFAULT_RELAY_URL = "wss://relay.example/ws";
}
