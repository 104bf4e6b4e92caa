/*
 * Checks that getBleDeviceName walks the advertising record's length, type and value structures.
 * It returns the value of the requested type as text, or null when no structure has that type.
 */
package com.renledex.buttonsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SleepUtilTest {

    @Test
    public void bleDeviceNameIsTheValueOfItsType() {
        byte[] record = new byte[31];
        // Two structures: length 2 with type 0x01, then length 5 with type 0xFF and value bt01;
        // each length counts the type byte plus the value.
        byte[] head = {2, 0x01, 0x06, 5, (byte) 0xFF, 'b', 't', '0', '1'};
        System.arraycopy(head, 0, record, 0, head.length);
        assertEquals("bt01", SleepUtil.getBleDeviceName(255, record));
        assertNull(SleepUtil.getBleDeviceName(0x09, record));
    }
}
