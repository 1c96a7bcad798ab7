package com.telsavio.pocptt;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.tacticalpoc.pocptt";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 483;
    public static final String VERSION_NAME = "0.129.40";
    public static final String FLAVOR = "play";

    public static final boolean FLEET_FEATURES = false;

    public static final boolean LOCAL_DMR = true;
}
