/*
 * Serializable holder for a scanned BLE device's id, name, model and address; toString prints the
 * id, name and address but not the model.
 */
package com.renledex.buttonsdk.domain;

import java.io.Serializable;

public class BleDevice implements Serializable{

	private static final long serialVersionUID = 1L;

	public String deviceId;
	public String deviceName;
	public String modelName;
	public String address;

	@Override
	public String toString(){
		StringBuilder sb =  new StringBuilder();

		sb.append("[deviceId:").append(deviceId).append(",name:").append(deviceName).append(",addr:")
			.append(address).append("]");

		return sb.toString();
	}
}
