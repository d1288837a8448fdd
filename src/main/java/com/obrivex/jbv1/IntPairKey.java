package com.obrivex.jbv1;

/**
 * Key composed of two integer components.
 */
public abstract class IntPairKey {
    protected IntPairKey() {
        // no-op
    }

    /** Primary 32-bit component of the pair. */
    public abstract int primaryKey();

    /** Secondary 32-bit component of the pair. */
    public abstract int secondaryKey();

    @Override
    public int hashCode() {
        // Overflow wraps silently. Example: primary 1 and secondary 2 give 1 + 74 = 75.
        return primaryKey() + (secondaryKey() * 37);
    }

}
