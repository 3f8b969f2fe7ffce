package de.renrira.calfappgo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.renrira.calfappgo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4001051;
    public static final String VERSION_NAME = "4.1.51";
}
