/*
 * Base for IntPairKey subtypes whose primary and secondary keys are both fixed at 3.
 */
package com.obrivex.jbv1;

public abstract class AbstractFixedSizeItem extends IntPairKey {
    protected AbstractFixedSizeItem() {
        super();
    }

    @Override
    public final int primaryKey() {
        return 3;
    }

    @Override
    public final int secondaryKey() {
        return 3;
    }
}
