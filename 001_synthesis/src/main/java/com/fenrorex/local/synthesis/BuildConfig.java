package com.fenrorex.local.synthesis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenrorex.local.synthesis";
  public static final String BUILD_TYPE = "release";
}
