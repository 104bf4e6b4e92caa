package com.renledex.xiangshui.jni;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

/**
 * Holds only static native entry points; there is no Java-side state, and every call goes into the
 * library loaded below.
 */
public class AlgorithmUtils {

    static {
        // Runs once, on first use of this class. If the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError and later uses fail with
        // NoClassDefFoundError, so no method here works without it.
        System.loadLibrary("algorithm");
    }

    /**
     * 滤波
     *
     * @param data   原始数据
     * @param length 输入数组长度
     * @return 滤波后的数据
     */
    public static native float[] filterParse(int[] data, int length);

    /**
     * 滤波初始化
     */
    public static native void filterInit();

    /**
     * 滤波算法结束
     */
    public static native void filterEnd();


    /**
     * 瑞盛算法
     *
     * @param id
     * @param sex         性别
     * @param height      身高
     * @param weight      体重
     * @param alarmTime   预设时间差
     * @param HeartData   心率数据（满 480 清零）
     * @param BreathData  呼吸数据（ 满 480 清零）
     * @param BodyData    体动数据（满 5 清零）
     * @param FLOW_Data   流速数据（只有有呼吸暂轮数据时才上传，满 10 清零）
     * @param InfoData    高 3 位：bit0-bit8 预留； bit10：是否翻身；
     *                    bit11：是否为体动数据； bit12：是否为呼吸暂停数据；
     *                    bit13：是否为呼吸数据（与 bit12 打开时，表示呼吸暂停的结束）；
     *                    bit14：是否为心脏停搏数据；bit15：是否为心率数据
     *                    低 5 位：体动数据值；(1 轻度 2 重度 3 取床) 相关 InfoData 需要每次全部参数都上传，
     *                    不支持只上传 0 值。并且实际的 InfoData 需要个位为 1 的倍数。
     * @return RestonAlgorithmOut
     * @see com.renledex.xiangshui.jni.reston.RestonAlgorithmOut
     */
    public static native RestonAlgorithmOut reston(
            int id
            , int sex
            , int height
            , int weight
            , int alarmTime
            , byte[] HeartData
            , byte[] BreathData
            , byte[] BodyData
            , byte[] FLOW_Data
            , byte InfoData
    );

    /**
     * KSD算法
     *
     * @return {@link SleepDotAlgorithmOut}
     */
    public static native SleepDotAlgorithmOut sleepdot(
            int startTime,
            char[] heartRate,
            char[] breathRate,
            char[] moveRate,
            int sleepTime,
            int isBedOff
    );

    /**
     * 贴身算法
     *
     * @param in 输入参数
     * @return {@link PhoneAlgorithmOut}
     */
    public static native PhoneAlgorithmOut phone(PhoneAlgorithmIn in);

}
