package com.tw.beldelio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tw.beldelio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "version_product";
  public static final int VERSION_CODE = 800;
  public static final String VERSION_NAME = "8.0.0";
}
