package com.bk.guit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bk.guit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean CHECK_UPDATE = true;
  public static final boolean STORE = true;
  public static final boolean SITE = false;
  public static final boolean ENCRYPTED = false;
}
