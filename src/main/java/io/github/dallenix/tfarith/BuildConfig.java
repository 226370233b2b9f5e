package io.github.dallenix.tfarith;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.github.dallenix.tfarith";
  public static final String BUILD_TYPE = "release";
}
