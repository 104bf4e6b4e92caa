package com.renledex.xiangshui.jni.phone;

/**
 * Result of the phone algorithm in AlgorithmUtils.
 */
public class PhoneAlgorithmOut {
}
