/*
 * Calls module 001's AlgorithmUtils with small hand-made inputs to check that analysis, reston,
 * the filter calls and phone bind and return the expected numbers.
 */
package com.renledex.xiangshui.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renledex.buttonsdk.domain.Detail;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import org.junit.Test;

/** 001's AlgorithmUtils over the library MilkyAnalys. */
public class AlgorithmUtilsTest {

    @Test
    public void analysisGivesDurationAndStartTime() {
        Detail detail = new Detail();
        // feature1 is 0 for the first two of ten minutes, and statusFlag is 1 for the first three
        // and the last three.
        detail.feature1 = new int[]{0, 0, 5, 6, 7, 8, 9, 10, 11, 12};
        detail.feature2 = new int[10];
        detail.statusFlag = new int[]{1, 1, 1, 0, 0, 0, 0, 1, 1, 1};
        // 1_000_000 is the session start in seconds; analysis moves it on by 60 for each leading
        // zero reading.
        SleepDotAlgorithmOut out = AlgorithmUtils.analysis(1_000_000, detail);
        assertEquals(10, out.monitormins);
        // 10 monitored minutes, less 3 to fall asleep and 3 awake after getting up
        assertEquals(4, out.duration);
        // two minutes without readings move the start 120 seconds on
        assertEquals(1_000_120, out.starttime);
    }

    @Test
    public void restonFillsItsReport() {
        RestonAlgorithmOut out = AlgorithmUtils.reston(1, 30, 175, 0, 70,
                new byte[]{60, (byte) 200}, new byte[]{12, 18}, new byte[]{0, 3}, new byte[0], (byte) 0);
        // Heart-rate bytes 60 and 200 average to 130, so (byte) 200 is read unsigned rather than
        // as -56.
        assertEquals(130, out.MdAverHeartRate);
    }

    @Test
    public void filterAndPhoneBind() {
        AlgorithmUtils.filterInit();
        // Called between filterInit and filterEnd; two inputs give two outputs.
        assertEquals(2, AlgorithmUtils.filterParse(new int[]{4, 8}, 2).length);
        AlgorithmUtils.filterEnd();
        assertNotNull(AlgorithmUtils.phone(new PhoneAlgorithmIn()));
    }
}
