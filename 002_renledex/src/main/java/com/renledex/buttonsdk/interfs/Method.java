/*
 * Operation names passed to ResultCallback, so one callback can tell which request a result
 * belongs to.
 */
package com.renledex.buttonsdk.interfs;

public enum Method {
	CONNECT_DEVICE,
	LOGIN,
	SYNC_TIME,
	GET_DEVICE_VERSION,
	GET_DEVICE_STATUS,
	STOP_COLLECT,
	QUERY_SLEEP_STATUS,
	QUERY_HISTORY_SUMMARY,
	QUERY_HISTORY_DETAIL,
	GET_DEVICE_POWER,
	SET_AUTO_START,
	SET_ALARM_TIME,
	GET_DEVICE_ID,
	UPGRADE_FIRMWARE,
	QUERY_DATA,
}
