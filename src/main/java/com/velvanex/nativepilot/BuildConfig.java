package com.velvanex.nativepilot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velvanex.nativepilot";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "0.8.37-nex5";
}
