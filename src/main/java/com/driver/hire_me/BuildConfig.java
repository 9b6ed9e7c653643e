package com.driver.hire_me;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.driver.hire_me";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "4.3.59";
  public static final boolean playCustomRingback = false;
}
