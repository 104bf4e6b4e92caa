/*
 * Static native entry points into the library loaded as "algorithm": most calls take per-sample
 * sensor arrays of differing widths (byte, int, char, short, long) plus personal values such as
 * sex, age, height and weight, and return a result object from native code. The Java class keeps
 * no state of its own.
 */
package com.renledex.xiangshui.jni;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

/**
 * 算法调用
 */
public class AlgorithmUtils {
	static {
		// Runs once, when the class is first initialized and before any native method can bind. If
		// the library is missing, UnsatisfiedLinkError fails class initialization, and every later
		// use of the class then fails too.
		System.loadLibrary("algorithm");
	}

	public static native RestonAlgorithmOut reston(int sex, int age, int high,
			int weight, int wake_threshold, byte[] hrate_array,
			byte[] brate_array, byte[] move_array, byte[] status_array,
			byte version);

	public static native RestonAlgorithmOut p200A(int[] hrate_array,
			int[] brate_array, int[] move_array, int[] status_array, int sex,
			int age, int high, int weight, String wearDuration);

	public static native RestonAlgorithmOut autoPillow(int[] hrate_array,
			int[] brate_array, int[] move_array, int[] status_array, int sex,
			int age, int high, int weight, String wearDuration);

	public static native SleepDotAlgorithmOut sleepdot(int Sleepdot_hour,
			char[] hrate_array, char[] brate_array, char[] move_array,
			int AD_time_global, int length_global);

	/**
	 * len is passed separately from samples, so Java does not tie the count given to native code
	 * to samples.length.
	 */
	public static native float[] filterParse(int[] samples, int len);

	public static native void filterInit();

	public static native void filterEnd();

	public static native PhoneAlgorithmOut phone(PhoneAlgorithmIn in);

	public static native RestonAlgorithmOut binatone(long[] timeArray,
			long[] heartArray, long[] breathArray, long[] bodyArray, int sex,
			int age, int high, int weight, String mac, short[] hrate_array,
			short[] brate_array, short[] move_array, short[] status_array);
}
