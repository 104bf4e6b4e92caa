/*
 * Bridges Java callers to a native sleep-analysis library whose functions are declared here as
 * static native methods. The library loads once, when the class is initialized. analysis is the
 * one Java method: it turns a Detail's int arrays into char arrays, runs sleepdot, then writes a
 * derived duration and start time back onto the returned object.
 */
package com.renledex.xiangshui.jni;

import com.renledex.buttonsdk.domain.Detail;
import com.renledex.buttonsdk.util.SleepUtil;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

public class AlgorithmUtils {

    private static AlgorithmUtils instance;

    static {
        // Loading must come before any native call; if the library cannot be found, class
        // initialization fails and no method here can be used.
        System.loadLibrary("MilkyAnalys");//调用lib包中的.so
        instance = new AlgorithmUtils();
    }

    public static native SleepDotAlgorithmOut sleepdot(int type, char[] feature1, char[] feature2, char[] statusFlag, int flag);

    public static native void filterInit();

    public static native void filterEnd();

    public static native float[] filterParse(int[] dataIndex, int length);

    public static native PhoneAlgorithmOut phone(PhoneAlgorithmIn phone);

    public static native RestonAlgorithmOut reston(int sex, int age, int stature, int sleepType,
                                                   int weight, byte[] data1, byte[] data2, byte[] data3, byte[] data4, byte flag);

    /**
     * 做睡眠分析
     */
    public static SleepDotAlgorithmOut analysis(int Starttime, Detail detail) {

        // The start time goes in as the first (type) argument, and the final flag is fixed at 0.
        SleepDotAlgorithmOut analysOut = sleepdot(Starttime, SleepUtil.int2CharArray(detail.feature1),
                SleepUtil.int2CharArray(detail.feature2), SleepUtil.int2CharArray(detail.statusFlag), 0);

        // 总时长 = 监测时长 - 起床清醒时长 - 入睡潜伏时长
        int duration = analysOut.getMonitormins() - analysOut.getGetupwakemins() - analysOut.getLatencymins();
        // Example: 480 monitored minutes, 20 of get-up wakefulness and 15 of latency give 445,
        // which replaces whatever duration the native result held.
        analysOut.setDuration(duration);
        // The offset is multiplied by 60 before it is added, so a Starttime of 1000 with an offset
        // of 5 becomes 1300.
        analysOut.setStarttime(Starttime + analysOut.getOffsetMS() * 60);
        return analysOut;
    }
}
