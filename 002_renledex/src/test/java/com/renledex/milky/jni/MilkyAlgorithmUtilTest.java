/*
 * Checks MilkyAlgorithmUtil.analysis on an eight-minute session and on a Detail with no records.
 */
package com.renledex.milky.jni;

import static org.junit.Assert.assertEquals;

import com.renledex.buttonsdk.domain.Detail;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import org.junit.Test;

public class MilkyAlgorithmUtilTest {

    @Test
    public void analysisGivesDurationAndStartTime() {
        Detail detail = new Detail();
        // Three zero readings move the start 180 seconds on, and 5 of the 8 minutes count as
        // sleep.
        detail.feature1 = new int[]{0, 0, 0, 50, 51, 52, 53, 54};
        detail.statusFlag = new int[]{1, 1, 0, 0, 0, 0, 0, 1};
        SleepDotAlgorithmOut out = MilkyAlgorithmUtil.analysis(1_700_000_000, detail);
        assertEquals(8 - 1 - 2, out.duration);
        assertEquals(1_700_000_000 + 3 * 60, out.starttime);

        // a Detail without records reaches sleepdot as empty arrays
        out = MilkyAlgorithmUtil.analysis(1_700_000_000, new Detail());
        // With no records the duration is 0 and the start comes back unchanged.
        assertEquals(0, out.duration);
        assertEquals(1_700_000_000, out.starttime);
    }
}
