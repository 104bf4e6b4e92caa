package com.renledex.buttonsdk.bluetooth;

import com.renledex.buttonsdk.domain.Detail;
import com.renledex.buttonsdk.domain.Summary;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

/**
 * One night as querySleepData gives it: the history summary, its records and their analysis.
 */
public class SleepData {

	public Summary summary;
	public Detail detail;
	public SleepDotAlgorithmOut analysis;

	public SleepData(Summary summary, Detail detail, SleepDotAlgorithmOut analysis) {
		this.summary = summary;
		this.detail = detail;
		this.analysis = analysis;
	}
}
