/*
 * Loads the native MilkyAnalys library when the class initialises and wraps its sleepdot call:
 * Detail's int arrays go in as char arrays. The native result then gets a computed duration and a
 * start time shifted by its offset minutes in seconds.
 */
package com.renledex.milky.jni;

import com.renledex.buttonsdk.domain.Detail;
import com.renledex.buttonsdk.util.SleepUtil;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

public class MilkyAlgorithmUtil {
	static {
		System.loadLibrary("MilkyAnalys");
		instance = new MilkyAlgorithmUtil();
	}

	public static native SleepDotAlgorithmOut sleepdot(int StartTime,
			char[] Feature1, char[] Feature2, char[] StatusFlag, int times);

	private static MilkyAlgorithmUtil instance;

	public static SleepDotAlgorithmOut analysis(int startTime, Detail detail) {
		SleepDotAlgorithmOut analysOut = sleepdot(startTime,
				SleepUtil.int2CharArray(detail.feature1),
				SleepUtil.int2CharArray(detail.feature2),
				SleepUtil.int2CharArray(detail.statusFlag), 0);
		// For example, 480 monitored minutes minus 20 get-up-wake minutes minus 15 latency minutes
		// gives 445.
		int duration = analysOut.getMonitormins()
				- analysOut.getGetupwakemins()
				- analysOut.getLatencymins();
		//设置睡眠时长
		analysOut.setDuration(duration);
		//开始时间加上偏移时间(分钟转换为秒)
		analysOut.setStarttime(startTime + analysOut.getOffsetMS() * 60);

		return analysOut;
	}
}
