/*
 * Contract for objects that can report their bounds as a RectF.
 */
package com.obrivex.jbv1;

import android.graphics.RectF;

public interface BoundsProvider
{
	public RectF getBounds();
}
