package com.zenmerel.ridviewer;

public final class BuildConfig {
  // Field from build type: debug
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenmerel.ridviewer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
}
