package com.renledex.buttonsdk;

/**
 * Compile-time constants; callers inline these values when they compile.
 */
public class Constants {
	public static final String SDK_VERSION = "1.0.0";
	public static final String CONFIG_FILENAME = "btnSdkConfig";

	/** The device type for Button */
	public static final short DEVICE_TYPE_BUTTON = 10;
}
