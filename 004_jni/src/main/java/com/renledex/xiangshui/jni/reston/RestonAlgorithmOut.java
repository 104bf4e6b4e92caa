/*
 * Holds the result returned by the native reston method declared in AlgorithmUtils, as a flat set
 * of public fields: nightly statistics, per-factor score deductions, per-epoch arrays, a sleep
 * score and three small numbers named major, minor and minor_2. Callers read and assign the fields
 * directly. Only major, minor and minor_2 also have getter and setter pairs. toString renders most
 * fields as one line of text.
 */
package com.renledex.xiangshui.jni.reston;

import java.util.Arrays;

/**
 * No constructor is declared, so a new instance starts with every numeric field at zero and every
 * array field null until something assigns them.
 */
public class RestonAlgorithmOut {

    //一些统计的数据
    public short MdAverHeartRate;                         //平均心率次数
    public short MdAverBreathRate;                         //平均呼吸率
    public short MdFallasleepTime;                        //入睡时间
    public short MdWakeUpTime;                         //唤醒时间
    public short MdLeaveBedCnt;                           //离床次数
    public short MdTurnOverCnt;                           //翻身次数
    public short MdBodyMoveCnt;     //整晚体动次数

    public short MdHeartStopCnt;                          //整晚心跳停止次数
    public short MdBreathStopCnt;                         //呼吸暂停次数
    public short MdDeepSleepPerc;                          //深睡时间百分比
    public short MdRemSleepPerc;                          //rem睡眠百分比
    public short MdLightSleepPerc;                         //浅睡时间百分比
    public short MdWakeSleepPerc;                         //清醒时间百分比
    /**
     * These four totals are stored separately from the four percentage fields above, and this
     * class does not check that one set agrees with the other.
     */
    public short MdWakeAllTime;                   //清醒时间
    public short MdLightAllTime;
    public short MdRemAllTime;
    public short MdDeepAllTime;
    /**
     * MdWakeAllTimes differs from MdWakeAllTime only by the trailing s; its comment marks it as a
     * count, not a time, so keep the two apart when reading them.
     */
    public short MdWakeAllTimes;                                             //清醒次数
    //呼吸暂停时间记录
    public int MdBreathStopAllTime;
    public int MdHeartStopAllTime;
    //离床时间
    public int MdLeaveBedAllTime;

    /**
     * Nightly extremes, kept separate from the high and low duration fields that follow; the class
     * itself does not relate them.
     */
    public short MdHeartRateMax;
    public short MdBreathRateMax;
    public short MdHeartRateMin;
    public short MdBreathRateMin;
    //过高过低心率呼吸率检测
    public short MdHeartRateHigthAllTime;
    public short MdHeartRateLowAllTime;
    public short MdBreathRateHigthAllTime;
    public short MdBreathRateLowAllTime;

    public short mdSleepAllTime;  //总睡眠用时


    /**
     * hrate_mean and brate_mean sit beside MdAverHeartRate and MdAverBreathRate, but the class
     * does not relate the two pairs, and these two fields do not appear in toString.
     */
    public short hrate_mean;
    public short brate_mean;
    /**
     * The four min_of_ fields are ints, and, like hrate_mean and brate_mean, they are not included
     * in toString output.
     */
    public int min_of_asleep;    //入睡
    public int   min_of_awake;   //清醒
    public int   min_of_offbed;   //离床
    public int   min_of_disc;  //分段数
    /**
     * There is one short deduction value per scoring factor, and each is printed by toString under
     * its own field name.
     */
    public short   md_body_move_decrease_scale ;   //体动减分比例
    public short   md_leave_bed_decrease_scale ;   //离床减分比例
    public short   md_wake_cnt_decrease_scale ;
    public short   md_start_time_decrease_scale;
    public short   md_fall_asleep_time_decrease_scale ;
    public short   md_perc_deep_decrease_scale ;
    public short   md_is_sleep_time_long ;
    public short   md_sleep_time_decrease_scale ;
    public short   md_breath_stop_decrease_scale ;
    public short   md_heart_stop_decrease_scale ;
    public short   md_heart_low_decrease_scale ;
    public short   md_heart_high_decrease_scale ;
    public short   md_breath_low_decrease_scale ;
    public short   md_breath_high_decrease_scale ;
    public short   md_perc_effective_sleep_decrease_scale;

    /**
     * The array lengths are set by whoever assigns these fields; this class never sizes or checks
     * them, and toString prints a null array as "null" through Arrays.toString.
     */
    public byte[] SleepStages;
    public float[] SleepCycle_plot;
    public  short[] SleepFlag_array;
    public short sleepScore;
    public short major;
    public short minor;
    public short minor_2;


    /**
     * The accessors for major, minor and minor_2 only read or write the fields, which stay public,
     * so direct assignment and setter calls have the same effect.
     */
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
        return "RestonAlgorithmOut{" +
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
