/*
 * Serializable pair of sleep and wake flags, each -1 until assigned, printed together by toString.
 */
package com.renledex.buttonsdk.domain;

import java.io.Serializable;

public class SleepStatus implements Serializable{

	private static final long serialVersionUID = 1L;

	public int sleepFlag = -1;
	public int wakeFlag = -1;

	@Override
	public String toString() {
		return "SleepStatus [sleepFlag=" + sleepFlag + ", wakeFlag=" + wakeFlag + "]";
	}
}
