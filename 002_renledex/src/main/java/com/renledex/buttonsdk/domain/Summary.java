/*
 * Serializable header of one history record: user, device, source, start time, timezone, time
 * step, record count and stop mode. All are public fields, and toString prints every one.
 */
package com.renledex.buttonsdk.domain;

import java.io.Serializable;

public class Summary implements Serializable{

	private static final long serialVersionUID = 1L;

	public int userId;
	public String deviceId;
	public int source;
	public int startTime;
	public float timezone;
	public int timeStep;
	public int recordCount;
	public int stopMode;

	@Override
	public String toString() {
		return "Summary [userId=" + userId + ", deviceId=" + deviceId
				+ ", source=" + source + ", startTime=" + startTime
				+ ", timezone=" + timezone + ", timeStep=" + timeStep
				+ ", recordCount=" + recordCount + ", stopMode=" + stopMode
				+ "]";
	}
}
