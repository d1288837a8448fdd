/*
 * Declares an empty abstract class that has no members or behavior.
 */
package com.obrivex.jbv1;

public abstract class WeatherBase {
	
}
