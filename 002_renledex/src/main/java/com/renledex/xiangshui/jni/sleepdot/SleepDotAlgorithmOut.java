package com.renledex.xiangshui.jni.sleepdot;

/**
 * Result record returned by sleepdot. Native code fills the fields by name and type, so renaming
 * or retyping a field breaks that link.
 */
public class SleepDotAlgorithmOut {
    public int monitormins;     // 监测时长，分钟
    public int getupwakemins;   // 起床清醒时长，分钟
    public int latencymins;     // 入睡潜伏时长，分钟
    public int offsetMS;        // 开始偏移，分钟
    public int duration;        // 睡眠时长，分钟
    public int starttime;       // 开始时间，秒

    public int getMonitormins() {
        return monitormins;
    }

    public int getGetupwakemins() {
        return getupwakemins;
    }

    public int getLatencymins() {
        return latencymins;
    }

    public int getOffsetMS() {
        return offsetMS;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStarttime() {
        return starttime;
    }

    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    @Override
    public String toString() {
        return "SleepDotAlgorithmOut{" +
                "monitormins=" + monitormins +
                ", getupwakemins=" + getupwakemins +
                ", latencymins=" + latencymins +
                ", offsetMS=" + offsetMS +
                ", duration=" + duration +
                ", starttime=" + starttime +
                '}';
    }
}
