package top.pelsator.yujian;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "top.pelsator.yujian.nativeapp";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE = "https://api.example";
    public static final String ACQUISITION_SOURCE = "web-66rhhuvahom3xczbtarz5bamfa";
    public static final int VERSION_CODE = 328;
    public static final String VERSION_NAME = "1.0.228";
}
