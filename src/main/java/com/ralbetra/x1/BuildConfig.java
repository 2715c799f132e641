package com.ralbetra.x1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gira.system3000";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "system3000";
  public static final int VERSION_CODE = 5648;
  public static final String VERSION_NAME = "4.1.5648";
}
