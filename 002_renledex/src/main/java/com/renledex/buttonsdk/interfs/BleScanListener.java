/*
 * Receives the scan start, each BleDevice found, and the scan finish.
 */
package com.renledex.buttonsdk.interfs;

import com.renledex.buttonsdk.domain.BleDevice;

public interface BleScanListener {
	public void onBleScanStart();
	public void onBleScan(BleDevice device);
	public void onBleScanFinish();
}
