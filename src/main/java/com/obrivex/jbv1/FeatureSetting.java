/*
 * Holds one feature setting with its id and timestamp. The short constructor makes an unsaved,
 * enabled setting with no key or state.
 */
package com.obrivex.jbv1;

public class FeatureSetting
{
    long id;
    final long timestamp;
    final String key;
    boolean saved;
    final String state;
    boolean enabled;

    public FeatureSetting(long id, long timestamp)
    {
        this.id = id;
        this.timestamp = timestamp;
        this.key = null;
        this.saved = false;
        this.state = null;
        this.enabled = true;
    }

    public FeatureSetting(long id, long timestamp, String key, String state)
    {
        this.id = id;
        this.timestamp = timestamp;
        this.key = key;
        this.state = state;
        // Only the exact, case-sensitive state Enabled turns this on, and a null state gives
        // false.
        this.enabled = "Enabled".equals(state);
        this.saved = (id > 0);
    }
}
