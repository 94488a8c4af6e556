package com.gallanor.danalockde;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallanor.danalockde";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pelratro";
  public static final int VERSION_CODE = 96;
  public static final String VERSION_NAME = "2.01";
}
