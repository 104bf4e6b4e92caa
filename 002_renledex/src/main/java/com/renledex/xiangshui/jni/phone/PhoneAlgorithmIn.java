package com.renledex.xiangshui.jni.phone;

/**
 * Input of the phone algorithm in AlgorithmUtils.
 */
public class PhoneAlgorithmIn {
}
