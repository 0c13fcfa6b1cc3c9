package com.lannora.gladiatorheroes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannora.gladiatorheroes";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.4.24";
  public static final int VERSION_CODE = 901;
}
