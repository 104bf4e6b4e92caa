/*
 * Calls module 003's AlgorithmUtils with short hand-made series to check what sleepdot counts and
 * how the reston family, binatone, the filter calls and phone work. In the averages the tests
 * check, zero samples are left out.
 */
package com.renledex.xiangshui.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import org.junit.Test;

/** 003's AlgorithmUtils over the library algorithm. */
public class AlgorithmUtilsTest {

    @Test
    public void sleepdotCountsMinutes() {
        // Six minutes: three leading zero readings give offsetMS 3, and two leading and two
        // trailing flags of 1 give latency and get-up times of 2 minutes each.
        SleepDotAlgorithmOut out = AlgorithmUtils.sleepdot(22, new char[]{0, 0, 0, 60, 62, 61},
                new char[6], new char[]{1, 1, 0, 0, 1, 1}, 0, 6);
        assertEquals(6, out.monitormins);
        assertEquals(3, out.offsetMS);
        assertEquals(2, out.latencymins);
        assertEquals(2, out.getupwakemins);
    }

    @Test
    public void restonFamilyReports() {
        // The zero heart sample is left out: (60 + 200 + 70) / 3 = 110, with (byte) 200 read
        // unsigned.
        RestonAlgorithmOut reston = AlgorithmUtils.reston(1, 30, 175, 70, 0,
                new byte[]{0, 60, (byte) 200, 70}, new byte[]{12, 0, 18}, new byte[]{0, 3, 0, 1}, new byte[0],
                (byte) 0);
        assertEquals(110, reston.hrate_mean);

        int[] heart = {58, 0, 64};
        int[] breath = {14, 16, 0};
        int[] move = {0, 0, 2};
        // p200A skips the 0 heart sample: (58 + 64) / 2 = 61.
        RestonAlgorithmOut p200A = AlgorithmUtils.p200A(heart, breath, move, new int[3], 1, 30, 175, 70, "8");
        assertEquals(61, p200A.MdAverHeartRate);
        // autoPillow skips the 0 breath sample: (14 + 16) / 2 = 15.
        RestonAlgorithmOut pillow = AlgorithmUtils.autoPillow(heart, breath, move, new int[3], 1, 30, 175, 70, "8");
        assertEquals(15, pillow.brate_mean);
    }

    @Test
    public void binatoneResultText() {
        // Heart 70, 0 and 74 average to 72 without the zero, and breath 15, 17 and 19 to 17; the
        // other fields print as 0 and SleepStages as null.
        RestonAlgorithmOut out = AlgorithmUtils.binatone(new long[]{1, 2, 3}, new long[]{70, 0, 74},
                new long[]{15, 17, 19}, new long[]{0, 1, 0}, 0, 40, 160, 55, "C4:7C:8D:6A:10:01",
                new short[0], new short[0], new short[0], new short[0]);
        assertEquals("Binatone{hrate_mean:72,brate_mean:17,min_of_asleep:0,min_of_awake:0,min_of_offbed:0,"
                + "min_of_disc:0,SleepStages=null,major=0,minor=0,minor_2=0,errcode:0}", out.getBinatoneResult());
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
