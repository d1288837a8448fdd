/*
 * Holds a labeled numeric range with a minimum, a maximum, a step and six values.
 */
package com.obrivex.jbv1;

public class RangeSetting {
	
	public String label;
	public float minValue, maxValue;
	public float step;
	float[] values = {0, 0, 0, 0, 0, 0};
	
	public RangeSetting() {
		label = "";
		minValue = 0;
		maxValue = 0;
		step = 0;
	}

}
