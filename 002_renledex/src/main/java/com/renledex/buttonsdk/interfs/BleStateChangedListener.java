/*
 * Single callback that receives each BLE state change as an int.
 */
package com.renledex.buttonsdk.interfs;

public interface BleStateChangedListener {
	public void onStateChanged(int state);
}
