/*
 * Describes one numbered preset and the progress of a job run for it. bytesDone, cancelled and
 * finished are volatile, so a value written by one thread is visible to another thread that reads
 * it.
 */
package com.obrivex.jbv1;

public class Preset
{
	int id;
	String label;
	boolean enabled;
	int number;
	int attempts = 0;
	volatile int bytesDone = 0;
	int errorCode = 0;
	int progress = 0;
	int total = 0;
	volatile boolean cancelled = false;
	volatile boolean finished = false;
	boolean paused = false;
	String errorMessage = null;

	Preset(int id, String label, boolean enabled, int number)
	{
		this.id = id;
		this.label = label;
		this.enabled = enabled;
		this.number = number;
	}

	String describe()
	{
		// For example, number 3 and label "Home" give "3 - Home".
		return number + " - " + label;
	}

	void setProgress(int p)
	{
		progress = p;
	}
}
