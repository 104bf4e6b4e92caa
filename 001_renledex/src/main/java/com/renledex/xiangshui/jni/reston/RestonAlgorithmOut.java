/*
 * Holds the output of the native reston call declared in AlgorithmUtils. It carries heart and
 * breath rate averages and extremes, event counts and durations, sleep-stage percentages and
 * times, per-factor score deductions, a total score and per-epoch arrays. Every field is public
 * and can be written directly; only major, minor and minor_2 also have a getter and a setter.
 * toString prints each field in declaration order and prints the three arrays element by element.
 */
package com.renledex.xiangshui.jni.reston;

import java.util.Arrays;

/**
 * Reston 算法返回值
 */
public class RestonAlgorithmOut {

    /**
     * Has no comment of its own; here it is only read by toString, which prints it first.
     */
    public int source;

    /**
     * Each short field holds only -32768 to 32767, so any larger value narrowed into one of them
     * would wrap.
     */
    public short MdAverHeartRate;            // 平均心率
    public short MdAverBreathRate;           // 平均呼吸率
    public short MdFallasleepTime;           // 入睡时间
    public short MdWakeUpTime;               // 起床时间
    public short MdLeaveBedCnt;              // 离床的次数
    public short MdTurnOverCnt;              // 翻身的次数
    public short MdBodyMoveCnt;              // 体动的次数
    public short MdHeartStopCnt;             // 心跳停止的次数
    public short MdBreathStopCnt;            // 呼吸停止的次数
    /**
     * The deep, REM, light and wake stages appear twice: as percentages here and as durations in
     * the AllTime fields below.
     */
    public short MdDeepSleepPerc;            // 深睡百分比
    public short MdRemSleepPerc;             // REM睡眠比例
    public short MdLightSleepPerc;           // 浅睡的比例
    public short MdWakeSleepPerc;            // 清醒比例

    public short MdWakeAllTime;              // 清醒时间
    public short MdLightAllTime;             // 浅睡时间
    public short MdRemAllTime;               // rem时间
    public short MdDeepAllTime;              // 深睡时间
    public short MdWakeAllTimes;             // 苏醒次数
    /**
     * These three durations are int rather than short, so unlike the fields around them they can
     * go past 32767.
     */
    public int MdBreathStopAllTime;          // 呼吸停止时间
    public int MdHeartStopAllTime;           // 心跳停止时间
    public int MdLeaveBedAllTime;            // 离床时间
    public short MdHeartRateMax;             // 心率最大值
    public short MdBreathRateMax;            // 呼吸率最大值
    public short MdHeartRateMin;             // 心率最小值
    public short MdBreathRateMin;            // 呼吸率最小值
    public short MdHeartRateHigthAllTime;    // 心跳过速时间
    public short MdHeartRateLowAllTime;      // 心跳过缓时间
    public short MdBreathRateHigthAllTime;   // 呼吸过速时间
    public short MdBreathRateLowAllTime;     // 呼吸过缓时间
    public short mdSleepAllTime;                // 睡眠时间
    /**
     * The fields named with decrease_scale are per-factor deductions kept next to sleepScore;
     * nothing in this class computes sleepScore from them.
     */
    public short md_body_move_decrease_scale;           // 体动扣分
    public short md_leave_bed_decrease_scale;           // 离床扣分
    public short md_wake_cnt_decrease_scale;            // 苏醒次数扣分
    public short md_start_time_decrease_scale;
    public short md_fall_asleep_time_decrease_scale;    // 入睡时间扣分
    public short md_perc_deep_decrease_scale;           // 深睡扣分
    /**
     * Stored as a short, although its comment describes a yes-or-no condition.
     */
    public short md_is_sleep_time_long;                 // 是否睡眠过长
    public short md_sleep_time_decrease_scale;          // 睡眠时长扣分
    public short md_breath_stop_decrease_scale;         // 呼吸暂停扣分
    public short md_heart_stop_decrease_scale;          // 心跳停止扣分
    public short md_heart_low_decrease_scale;           // 心跳偏低扣分
    public short md_heart_high_decrease_scale;          // 心率偏高扣分
    public short md_breath_low_decrease_scale;          // 呼吸偏低扣分
    public short md_breath_high_decrease_scale;         // 呼吸偏高扣分
    public short md_perc_effective_sleep_decrease_scale;// 有效睡眠扣分

    /**
     * Only stored and printed here; the class does not check its range.
     */
    public short sleepScore;                   // 睡眠得分
    /**
     * These three are the only fields with accessors; callers reach every other field directly.
     */
    public short major;
    public short minor;
    public short minor_2;

    /**
     * Any of these three arrays may be null, and Arrays.toString then prints "null" rather than
     * throwing, so toString still works on a partly filled object.
     */
    public byte[] SleepStages;                // 睡眠状态
    /**
     * Uses float, unlike the byte and short arrays beside it, so fractional values survive.
     */
    public float[] SleepCycle_plot;           // 睡眠周期
    public short[] SleepFlag_array;           // 是否睡眠标记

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
        // The string grows with the lengths of the three arrays, because every element is printed.
        return "RestonAlgorithmOut{" +
                "source=" + source +
                ", MdAverHeartRate=" + MdAverHeartRate +
                ", MdAverBreathRate=" + MdAverBreathRate +
                ", MdFallasleepTime=" + MdFallasleepTime +
                ", MdWakeUpTime=" + MdWakeUpTime +
                ", MdLeaveBedCnt=" + MdLeaveBedCnt +
                ", MdTurnOverCnt=" + MdTurnOverCnt +
                ", MdBodyMoveCnt=" + MdBodyMoveCnt +
                ", MdHeartStopCnt=" + MdHeartStopCnt +
                ", MdBreathStopCnt=" + MdBreathStopCnt +
                ", MdDeepSleepPerc=" + MdDeepSleepPerc +
                ", MdRemSleepPerc=" + MdRemSleepPerc +
                ", MdLightSleepPerc=" + MdLightSleepPerc +
                ", MdWakeSleepPerc=" + MdWakeSleepPerc +
                ", MdWakeAllTime=" + MdWakeAllTime +
                ", MdLightAllTime=" + MdLightAllTime +
                ", MdRemAllTime=" + MdRemAllTime +
                ", MdDeepAllTime=" + MdDeepAllTime +
                ", MdWakeAllTimes=" + MdWakeAllTimes +
                ", MdBreathStopAllTime=" + MdBreathStopAllTime +
                ", MdHeartStopAllTime=" + MdHeartStopAllTime +
                ", MdLeaveBedAllTime=" + MdLeaveBedAllTime +
                ", MdHeartRateMax=" + MdHeartRateMax +
                ", MdBreathRateMax=" + MdBreathRateMax +
                ", MdHeartRateMin=" + MdHeartRateMin +
                ", MdBreathRateMin=" + MdBreathRateMin +
                ", MdHeartRateHigthAllTime=" + MdHeartRateHigthAllTime +
                ", MdHeartRateLowAllTime=" + MdHeartRateLowAllTime +
                ", MdBreathRateHigthAllTime=" + MdBreathRateHigthAllTime +
                ", MdBreathRateLowAllTime=" + MdBreathRateLowAllTime +
                ", mdSleepAllTime=" + mdSleepAllTime +
                ", md_body_move_decrease_scale=" + md_body_move_decrease_scale +
                ", md_leave_bed_decrease_scale=" + md_leave_bed_decrease_scale +
                ", md_wake_cnt_decrease_scale=" + md_wake_cnt_decrease_scale +
                ", md_start_time_decrease_scale=" + md_start_time_decrease_scale +
                ", md_fall_asleep_time_decrease_scale=" + md_fall_asleep_time_decrease_scale +
                ", md_perc_deep_decrease_scale=" + md_perc_deep_decrease_scale +
                ", md_is_sleep_time_long=" + md_is_sleep_time_long +
                ", md_sleep_time_decrease_scale=" + md_sleep_time_decrease_scale +
                ", md_breath_stop_decrease_scale=" + md_breath_stop_decrease_scale +
                ", md_heart_stop_decrease_scale=" + md_heart_stop_decrease_scale +
                ", md_heart_low_decrease_scale=" + md_heart_low_decrease_scale +
                ", md_heart_high_decrease_scale=" + md_heart_high_decrease_scale +
                ", md_breath_low_decrease_scale=" + md_breath_low_decrease_scale +
                ", md_breath_high_decrease_scale=" + md_breath_high_decrease_scale +
                ", md_perc_effective_sleep_decrease_scale=" + md_perc_effective_sleep_decrease_scale +
                ", sleepScore=" + sleepScore +
                ", major=" + major +
                ", minor=" + minor +
                ", minor_2=" + minor_2 +
                ", SleepStages=" + Arrays.toString(SleepStages) +
                ", SleepCycle_plot=" + Arrays.toString(SleepCycle_plot) +
                ", SleepFlag_array=" + Arrays.toString(SleepFlag_array) +
                '}';
    }
}
