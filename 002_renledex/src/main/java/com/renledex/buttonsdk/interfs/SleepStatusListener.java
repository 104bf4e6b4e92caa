/*
 * Single callback invoked with the current SleepStatus when it changes.
 */
package com.renledex.buttonsdk.interfs;

import com.renledex.buttonsdk.domain.SleepStatus;

public interface SleepStatusListener {
	public void onSleepStatusChanged(SleepStatus status);
}
