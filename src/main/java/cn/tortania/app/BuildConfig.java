package cn.tortania.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.tortania.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 44;
    public static final String VERSION_NAME = "0.5.38";
    public static final String LICENSE_SERVER_URL = "https://ops.vendor.example/api/projects/tortania/v1";
}
