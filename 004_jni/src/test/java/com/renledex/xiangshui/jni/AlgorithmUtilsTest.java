/*
 * Checks that each native method of module 004's AlgorithmUtils binds and returns a filled result
 * for tiny inputs.
 */
package com.renledex.xiangshui.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import org.junit.Test;

/** 004's AlgorithmUtils, bound to the library algorithm. */
public class AlgorithmUtilsTest {

    @Test
    public void eachNativeBinds() {
        // Four minutes whose first flag is 1 give monitormins 4 and latencymins 1.
        SleepDotAlgorithmOut sleepdot = AlgorithmUtils.sleepdot(1_700_000_000, new char[]{0, 55, 56, 57},
                new char[4], new char[]{1, 0, 0, 0}, 480, 0);
        assertEquals(4, sleepdot.monitormins);
        assertEquals(1, sleepdot.latencymins);

        // Breath bytes 12 and 18 average to 15.
        RestonAlgorithmOut reston = AlgorithmUtils.reston(7, 1, 175, 70, 0,
                new byte[]{60, (byte) 200}, new byte[]{12, 18}, new byte[]{0, 3}, new byte[0], (byte) 0);
        assertEquals(15, reston.brate_mean);

        AlgorithmUtils.filterInit();
        // Called between filterInit and filterEnd; two inputs give two outputs.
        assertEquals(2, AlgorithmUtils.filterParse(new int[]{4, 8}, 2).length);
        AlgorithmUtils.filterEnd();
        assertNotNull(AlgorithmUtils.phone(new PhoneAlgorithmIn()));
    }
}
