/*
 * Drives OnSwipeTouchListener.handleFling directly, without touch events. An anonymous subclass
 * records each callback as one letter, so the test can check which flings became swipes and in
 * what order.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnSwipeTouchListenerTest {
    /**
     * Shared by all three overrides and read back by the assertions; each test gets a new
     * instance, so it starts empty.
     */
    private final StringBuilder calls = new StringBuilder();

    /**
     * RuntimeEnvironment.getApplication needs the Robolectric runner above, since the listener is
     * built with a Context.
     */
    private final OnSwipeTouchListener listener = new OnSwipeTouchListener(RuntimeEnvironment.getApplication()) {
        @Override public boolean onSwipeRight() { calls.append("R"); return true; }
        @Override public boolean onSwipeLeft() { calls.append("L"); return true; }
        @Override public void onClick() { calls.append("C"); }
    };

    @Test
    public void flingRules() {
        // toward the left edge (as GridItem flings it off the left) and toward the right
        assertTrue(listener.handleFling(-300, 20, -1500));
        // getVelocityX keeps the third argument of the last fling, sign included.
        assertEquals(-1500f, listener.getVelocityX(), 0f);
        assertTrue(listener.handleFling(300, -20, 900));
        assertEquals("RL", calls.toString());
        // too short, too slow, or mostly vertical: no swipe
        assertFalse(listener.handleFling(50, 0, 2000));
        assertFalse(listener.handleFling(300, 0, 50));
        assertFalse(listener.handleFling(200, 400, 2000));
        // The three rejected flings must add no letter, so the record is still "RL".
        assertEquals("RL", calls.toString());
    }
}
