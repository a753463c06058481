package jp.co.ixteza.runpassportscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "jp.co.ixteza.runpassportscan3";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "webV3";
    public static final int VERSION_CODE = 44;
    public static final String VERSION_NAME = "3.0";
    public static final long TIMESTAMP = 1533012458347L;
    public static final Boolean USE_DUP_HISTORY = false;
    public static final String USE_MAIL_LOG = null;
}
