package com.lannodor.lannodor;

/**
 * Automatic class
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannodor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 260020837;
  public static final String VERSION_NAME = "2.8.37";
  public static final String ENABLE_CHINA = "true";
}
