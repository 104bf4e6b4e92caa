/*
 * Static helpers: the local timezone as fractional hours, int-to-char array conversion, and
 * extraction of a typed field from BLE advertising data.
 */
package com.renledex.buttonsdk.util;

import java.util.Calendar;
import java.util.TimeZone;

public class SleepUtil {

	public static boolean checkButton(String deviceName) {
		return true;
	}

	public static float getTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance();
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		//转换为小时，保留两位小数
		float timezone = (dstOffset + tz.getRawOffset())/1000f/60/60;
		// Truncates toward zero to two decimals; for example a +5:30 zone gives 19800000 ms, then
		// 5.5 hours, then 550, then 5.5.
		return ((int)(timezone*100))/100f;
	}

	public static char[] int2CharArray(int[] intAry) {
		// A null input gives an empty array, and each cast keeps only the int's low 16 bits.
		int len = intAry == null ? 0 : intAry.length;
		char[] charAry = new char[len];
		for(int i = 0; i < len; i++){
			charAry[i] = (char) intAry[i];
		}

		return charAry;
	}

	/**
	 * 获取BLE设备名称
	 */
	public static String getBleDeviceName(int type,byte[] record) {
		int i = 0;
		int len;
		byte[] name = null;
		// Walks records made of a length byte, a type byte and len-1 data bytes; {5, 9, 'A', 'B',
		// 'C', 'D'} yields "ABCD" for type 9.
		while (i < record.length) {
			len = record[i] & 0xff;
			int tp = record[i + 1] & 0xff;
			// Stops on a zero length or on a record reaching past 31 bytes, and returns null when
			// no type matched.
			if ((i + len + 1) > 31 || len == 0) {
				break;
			}
			if (type == tp) {
				name = new byte[len - 1];
				for (int j = 0; j < len - 1; j++) {
					name[j] = record[i + 1 + 1 + j];
				}
				break;
			}
			i += (len + 1);
		}
		if (name != null) {
			return new String(name);
		}
		return null;
	}
}
