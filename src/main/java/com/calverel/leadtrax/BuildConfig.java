package com.calverel.leadtrax;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.calverel.leadtrax.na";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "smartPhone";
	public static final int VERSION_CODE = 12;
	public static final String VERSION_NAME = "2.0";
	// Fields from build type: release
	public static final boolean IsHardware = false;
	public static final String URL = "";
}
