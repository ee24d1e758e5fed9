package com.qualalor.solitaire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualalor.spider2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spider2flavor";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "2.9.521";
}
