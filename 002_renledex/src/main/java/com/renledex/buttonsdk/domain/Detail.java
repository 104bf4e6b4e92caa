/*
 * Serializable container for one history record's feature and status series and its sleep event,
 * curve and stage arrays.
 */
package com.renledex.buttonsdk.domain;

import java.io.Serializable;

public class Detail implements Serializable{

	private static final long serialVersionUID = 1L;

	public int[] feature1;
	public int[] feature2;
	public int[] statusFlag;

	public short[] Sleep_Event;
	public float[] Sleep_Curve;
	public byte[] sleepStage;
}
