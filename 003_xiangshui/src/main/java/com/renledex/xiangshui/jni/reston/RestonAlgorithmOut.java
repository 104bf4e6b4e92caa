/*
 * Holds one result set returned by the sleep-analysis native methods in AlgorithmUtils: scalar
 * summaries, per-sample arrays, scaling factors, sleep stages and a three-part version number.
 * Every field is public and there is no constructor logic, so any field that is never assigned
 * keeps its Java default of zero or null. toString dumps nearly every field for logging.
 * getBinatoneResult prints a short subset in its own key format.
 */
package com.renledex.xiangshui.jni.reston;

import java.util.Arrays;

public class RestonAlgorithmOut {
	public short MdAverHeartRate; // 平均心率
	public short MdAverBreathRate; // 平均呼吸率
	public short MdFallasleepTime; // 入睡时长
	public short MdWakeUpTime; // 醒来时长
	public short MdLeaveBedCnt; // 离床次数
	public short MdTurnOverCnt; // 翻身次数
	public short MdBodyMoveCnt; // 体动次数
	public short MdHeartStopCnt; // 无心跳次数
	public short MdBreathStopCnt; // 呼吸暂停次数
	public short MdDeepSleepPerc; // 深睡时长百分比
	public short MdRemSleepPerc; // REM时长百分比
	public short MdLightSleepPerc; // 浅睡时长百分比
	public short MdWakeSleepPerc; // 醒来时长百分比
	/**
	 * Minute totals fit easily in short: its limit of 32767 is far above the 1440 minutes in a
	 * day.
	 */
	public short MdWakeAllTime; // 觉醒时间 分钟
	public short MdLightAllTime; // 浅睡时长 分钟
	public short MdRemAllTime; // REM时长，分钟
	public short MdDeepAllTime; // 深睡时长，分钟
	public short MdWakeAllTimes; // 觉醒次数 次
	/**
	 * These totals are counted in seconds, so they are int: a short tops out at 32767 s, only
	 * about 9.1 hours (32767 / 3600).
	 */
	public int MdBreathStopAllTime; // 呼吸暂停时间 秒
	public int MdHeartStopAllTime; // 无心跳时间 秒
	public int MdLeaveBedAllTime; // 离床时间 秒
	public short MdHeartRateMax; // 最大心率
	public short MdBreathRateMax; // 最大 呼吸率
	public short MdHeartRateMin; // 最小心率
	public short MdBreathRateMin; // 最小呼吸率
	public short MdHeartRateHigthAllTime; // 高心率时间
	public short MdHeartRateLowAllTime; // 低心率时间
	public short MdBreathRateHigthAllTime; // 高呼吸率时间
	public short MdBreathRateLowAllTime; // 低呼吸率时间
	public short mdSleepAllTime; // 总睡眠时间
	public short hrate_mean;// 平均心率
	public short brate_mean;// 平均呼吸率
	public int min_of_asleep;// 入睡时间

	public int min_of_awake;// 醒来时间
	public int min_of_offbed;// 离床时间
	public int min_of_disc;// 不适时间

	public short offset_final_o;// 偏移量

	public short len_final_o;

	public long    start_time_final_o;// 开始时间

	/**
	 * The per-sample arrays may be null when unset; toString then prints "null" rather than
	 * failing.
	 */
	public short[] breathRateAry_o;// 呼吸数组

	public short[] heartRateAry_o;// 心率数组

	public short[] statusAry_o;// 状态数组

	public short[] statusValueAry_o;// 状态量数组

	// 错误码
	public short exceptioncode;

	/**
	 * These factors are only stored and printed here; nothing in this class applies them to other
	 * fields.
	 */
	public short md_body_move_decrease_scale;					// 体动次数比例乘数

	public short md_leave_bed_decrease_scale;					// 离床次数比例乘数
	public short md_wake_cnt_decrease_scale;					// 清醒次数比例乘数
	public short md_start_time_decrease_scale;					// 启动时间乘数
	public short md_fall_asleep_time_decrease_scale;			// 入睡时间乘数		
	public short md_perc_deep_decrease_scale;					// 深睡比例乘数
	/**
	 * This is a short, not a boolean, so it prints as a number such as 0 or 1.
	 */
	public short md_is_sleep_time_long;							// 是否是长睡

	public short md_sleep_time_decrease_scale;					// 睡眠时长乘数

	public short md_breath_stop_decrease_scale;					// 呼吸暂停次数乘数				
	public short md_heart_stop_decrease_scale;					// 无心跳次数乘数
	public short md_heart_low_decrease_scale;					// 低心率比例乘数
	public short md_heart_high_decrease_scale;					// 高心率比例乘数
	public short md_breath_low_decrease_scale;					// 低呼吸比例乘数
	public short md_breath_high_decrease_scale;					// 高呼吸比例乘数

	public short md_perc_effective_sleep_decrease_scale;		// 有效睡眠比例乘数			
	/**
	 * 睡眠分期
	 * */
	public byte[]  SleepStages;
	/**
	 * Unlike the other arrays it holds float values, and Arrays.toString prints them with
	 * decimals.
	 */
	public float[] SleepCycle_plot;
	public short[] SleepFlag_array;
	public short   sleepScore;

	/**
	 * The only fields with accessors. The getters and setters add no checks, and the fields stay
	 * public, so direct writes work the same way.
	 */
	public short   major;
	public short   minor;
	public short   minor_2;

	public short getMajor() {
		return major;
	}

	public void setMajor(short major) {
		this.major = major;
	}

	public short getMinor() {
		return minor;
	}

	public void setMinor(short minor) {
		this.minor = minor;
	}

	public short getMinor_2() {
		return minor_2;
	}

	public void setMinor_2(short minor_2) {
		this.minor_2 = minor_2;
	}

	@Override
	public String toString() {
		// Built by plain concatenation. Arrays.toString prints every element of each array, so
		// long per-sample arrays make this string very large.
		return "RestonAlgorithmOut [MdAverHeartRate=" + MdAverHeartRate + ", MdAverBreathRate=" + MdAverBreathRate
				+ ", MdFallasleepTime=" + MdFallasleepTime + ", MdWakeUpTime=" + MdWakeUpTime + ", MdLeaveBedCnt="
				+ MdLeaveBedCnt + ", MdTurnOverCnt=" + MdTurnOverCnt + ", MdBodyMoveCnt=" + MdBodyMoveCnt
				+ ", MdHeartStopCnt=" + MdHeartStopCnt + ", MdBreathStopCnt=" + MdBreathStopCnt + ", MdDeepSleepPerc="
				+ MdDeepSleepPerc + ", MdRemSleepPerc=" + MdRemSleepPerc + ", MdLightSleepPerc=" + MdLightSleepPerc
				+ ", MdWakeSleepPerc=" + MdWakeSleepPerc + ", MdWakeAllTime=" + MdWakeAllTime + ", MdLightAllTime="
				+ MdLightAllTime + ", MdRemAllTime=" + MdRemAllTime + ", MdDeepAllTime=" + MdDeepAllTime
				+ ", MdWakeAllTimes=" + MdWakeAllTimes + ", MdBreathStopAllTime=" + MdBreathStopAllTime
				+ ", MdHeartStopAllTime=" + MdHeartStopAllTime + ", MdLeaveBedAllTime=" + MdLeaveBedAllTime
				+ ", MdHeartRateMax=" + MdHeartRateMax + ", MdBreathRateMax=" + MdBreathRateMax + ", MdHeartRateMin="
				+ MdHeartRateMin + ", MdBreathRateMin=" + MdBreathRateMin + ", MdHeartRateHigthAllTime="
				+ MdHeartRateHigthAllTime + ", MdHeartRateLowAllTime=" + MdHeartRateLowAllTime
				+ ", MdBreathRateHigthAllTime=" + MdBreathRateHigthAllTime + ", MdBreathRateLowAllTime="
				+ MdBreathRateLowAllTime + ", mdSleepAllTime=" + mdSleepAllTime + ", hrate_mean=" + hrate_mean
				+ ", brate_mean=" + brate_mean + ", min_of_asleep=" + min_of_asleep + ", min_of_awake=" + min_of_awake
				+ ", min_of_offbed=" + min_of_offbed + ", min_of_disc=" + min_of_disc + ", offset_final_o="
				+ offset_final_o + ", len_final_o=" + len_final_o + ", start_time_final_o=" + start_time_final_o
				+ ", breathRateAry_o=" + Arrays.toString(breathRateAry_o) + ", heartRateAry_o="
				+ Arrays.toString(heartRateAry_o) + ", statusAry_o=" + Arrays.toString(statusAry_o)
				+ ", statusValueAry_o=" + Arrays.toString(statusValueAry_o) + ", md_body_move_decrease_scale="
				+ md_body_move_decrease_scale + ", md_leave_bed_decrease_scale=" + md_leave_bed_decrease_scale
				+ ", md_wake_cnt_decrease_scale=" + md_wake_cnt_decrease_scale + ", md_start_time_decrease_scale="
				+ md_start_time_decrease_scale + ", md_fall_asleep_time_decrease_scale="
				+ md_fall_asleep_time_decrease_scale + ", md_perc_deep_decrease_scale=" + md_perc_deep_decrease_scale
				+ ", md_is_sleep_time_long=" + md_is_sleep_time_long + ", md_sleep_time_decrease_scale="
				+ md_sleep_time_decrease_scale + ", md_breath_stop_decrease_scale=" + md_breath_stop_decrease_scale
				+ ", md_heart_stop_decrease_scale=" + md_heart_stop_decrease_scale + ", md_heart_low_decrease_scale="
				+ md_heart_low_decrease_scale + ", md_heart_high_decrease_scale=" + md_heart_high_decrease_scale
				+ ", md_breath_low_decrease_scale=" + md_breath_low_decrease_scale + ", md_breath_high_decrease_scale="
				+ md_breath_high_decrease_scale + ", md_perc_effective_sleep_decrease_scale="
				+ md_perc_effective_sleep_decrease_scale + ", SleepStages=" + Arrays.toString(SleepStages)
				+ ", SleepCycle_plot=" + Arrays.toString(SleepCycle_plot) + ", SleepFlag_array="
				+ Arrays.toString(SleepFlag_array) + ", sleepScore=" + sleepScore + ", major=" + major + ", minor="
				+ minor + ", minor_2=" + minor_2 + "]";
	}

	/**
	 * Scalar fields print as key:value, while SleepStages and the version fields print as
	 * key=value, so any parser must accept both separators. Example: hrate_mean 58, brate_mean 14,
	 * SleepStages null and all else zero gives
	 * "Binatone{hrate_mean:58,brate_mean:14,min_of_asleep:0,min_of_awake:0,min_of_offbed:0,min_of_disc:0,SleepStages=null,major=0,minor=0,minor_2=0,errcode:0}".
	 */
	public String getBinatoneResult() {
		return "Binatone{"
				+ "hrate_mean:" + hrate_mean + ","
				+ "brate_mean:" + brate_mean + ","
				+ "min_of_asleep:" + min_of_asleep + ","
				+ "min_of_awake:" + min_of_awake + ","
				+ "min_of_offbed:" + min_of_offbed + ","
				+ "min_of_disc:" + min_of_disc + ","
				+ "SleepStages=" + Arrays.toString(SleepStages) + ","
				+ "major=" + major + ","
				+ "minor=" + minor + ","
				+ "minor_2=" + minor_2 + ","
				+ "errcode:" + exceptioncode
				+ "}";
	}
}
