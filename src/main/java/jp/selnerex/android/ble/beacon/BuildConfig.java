package jp.selnerex.android.ble.beacon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.selnerex.android.ble.beacon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2015072301;
  public static final String VERSION_NAME = "1.2.5";
}
