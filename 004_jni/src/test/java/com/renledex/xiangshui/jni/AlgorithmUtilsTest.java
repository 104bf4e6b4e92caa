package com.renledex.xiangshui.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import org.junit.Test;

/** 004's AlgorithmUtils, bound to the library algorithm. */
public class AlgorithmUtilsTest {

    @Test
    public void sleepdotCountsMinutes() {
        SleepDotAlgorithmOut out = AlgorithmUtils.sleepdot(1_700_000_000, new char[]{0, 55, 56, 57},
                new char[4], new char[]{1, 0, 0, 0}, 480, 0);
        assertEquals(4, out.monitormins);
        assertEquals(1, out.offsetMS);
        assertEquals(1, out.latencymins);
        assertEquals(0, out.getupwakemins);
    }

    @Test
    public void restonReports() {
        RestonAlgorithmOut out = AlgorithmUtils.reston(7, 1, 175, 70, 0,
                new byte[]{0, 60, (byte) 200, 70}, new byte[]{12, 0, 18}, new byte[]{0, 3, 0, 1}, new byte[0],
                (byte) 0);
        assertEquals(110, out.hrate_mean);
        assertEquals(15, out.brate_mean);
        assertEquals(12, out.MdBreathRateMin);
        assertEquals(2, out.MdBodyMoveCnt);
    }

    @Test
    public void filterCarriesSamplesUntilInit() {
        AlgorithmUtils.filterInit();
        assertArrayEquals(new float[]{4, 6}, AlgorithmUtils.filterParse(new int[]{4, 8}, 2), 0f);
        assertArrayEquals(new float[]{8, 10, 14}, AlgorithmUtils.filterParse(new int[]{12, 16, 20}, 3), 0f);
        AlgorithmUtils.filterInit();
        assertArrayEquals(new float[]{2}, AlgorithmUtils.filterParse(new int[]{2}, 1), 0f);
        AlgorithmUtils.filterEnd();
    }

    @Test
    public void phoneGivesAResult() {
        assertNotNull(AlgorithmUtils.phone(new PhoneAlgorithmIn()));
    }
}
