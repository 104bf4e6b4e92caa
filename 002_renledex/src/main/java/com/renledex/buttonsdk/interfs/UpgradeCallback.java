/*
 * Adds firmware upgrade progress, as a percent, to ResultCallback's final result.
 */
package com.renledex.buttonsdk.interfs;

public interface UpgradeCallback extends ResultCallback {
	public void onUpgrade(int percent);
}
