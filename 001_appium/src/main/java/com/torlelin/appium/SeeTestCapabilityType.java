/*
 * Declares string constants for capability keys, grouped by blank lines; as interface fields they
 * are implicitly public, static and final, so any class can read them through the interface name.
 */
package com.torlelin.appium;

public interface SeeTestCapabilityType {


	// Cloud access key
	public static final String ACCESS_KEY = "accessKey";
	
	public static final String PLATFORM_VERSION_NUMBER = "platformVersionNumber";
	
	
	public static final String DEVICE_MANUFACTURE  = "deviceManufacture";
	public static final String DEVICE_MODEL = "deviceModel";
	public static final String DEVICE_LOCATION = "deviceLocation";
	public static final String DEVICE_QUERY = "deviceQuery";
	public static final String DEVICE_CATEGORY = "deviceCategory";
	public static final String DEVICE_WITH_AUDIO = "deviceWithAudio";
	public static final String INSTRUMENT_APP = "instrumentApp";
	
	public static final String REPORT_FORMAT = "reportFormat";
	public static final String REPORT_DIRECTORY = "reportDirectory";
	
	
	public static final String TEST_NAME = "testName";
	public static final String PROJECT_BASE_DIRECTORY = "projectBaseDirectory";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String PROJECT_NAME = "projectName";
	/**
	 * The unit, minutes, appears only in the constant's name; the key string itself is
	 * reservationDuration.
	 */
	public static final String RESERVATION_DURATION_MINUTES = "reservationDuration";
	/**
	 * As with the reservation key, the milliseconds unit is only in the Java name; the key string
	 * is waitForDeviceTimeout.
	 */
	public static final String WAIT_FOR_DEVICE_TIMEOUT_MILLIS = "waitForDeviceTimeout";
	
	
	public static final String USE_REMOTE_GRID = "useRemoteGrid";
	public static final String ST_DEVICE_NAME = "stDeviceName";
	public static final String NV_PROFILE = "nvProfile";

	/**
	 * Renaming a constant affects only Java references, but editing its string value changes the
	 * key for every place that uses the constant.
	 */
	public static final String DONT_GO_HOME_ON_QUIT = "dontGoHomeOnQuit";
	public static final String APP_VERSION = "appVersion";
	
	public static final String NEW_SESSION_WAIT_TIMEOUT = "newSessionWaitTimeout";
	
	public static final String EMULATOR = "emulator";
	
	
}
