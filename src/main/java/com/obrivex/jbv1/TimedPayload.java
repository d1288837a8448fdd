/*
 * Holds a labelled time span from start to end, with an optional byte payload that stays null
 * under the three-argument constructor.
 */
package com.obrivex.jbv1;

public class TimedPayload {

	String label;
	long start;
	long end;
	byte[] payload = null;
	public TimedPayload(String label, long start, long end) {
		this.label = label;
		this.start = start;
		this.end = end;
	}
	public TimedPayload(String label, long start, long end, byte[] payload) {
		this.label = label;
		this.start = start;
		this.end = end;
		this.payload = payload;
	}
}
