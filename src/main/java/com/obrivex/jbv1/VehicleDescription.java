/*
 * Record keyed by a string, with a timestamp, an optional title and description, and a numeric
 * value. Whether the value and the description were set is tracked separately from their content.
 */
package com.obrivex.jbv1;

public class VehicleDescription {
    final String key;
    long timestamp;
    String description;
    String title = null;
    float value;
    float upperBound;
    boolean flagged = false;
    private boolean descriptionSet = false;
    private boolean valueSet = false;

    public VehicleDescription(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
        this.description = null;
        this.value = 0.0F;
        this.upperBound = 1.0F;
    }

    /**
     * Returns 0 until setValue has been called, regardless of the stored field.
     */
    float getValue() {
        float result;
        if (this.valueSet) {
            result = this.value;
        } else {
            result = 0.0F;
        }

        return result;
    }

    String getDescription() {
        return this.description;
    }

    String getTitle() {
        return this.title;
    }

    boolean isValueSet() {
        return this.valueSet;
    }

    boolean isDescriptionSet() {
        return this.descriptionSet;
    }

    boolean hasTitle() {
        boolean result;
        if (this.title != null) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Also sets upperBound one above the value; for example, 2.5 gives 3.5. Before any call,
     * upperBound is 1, matching the initial value of 0.
     */
    void setValue(float value) {
        this.value = value;
        this.upperBound = value + 1.0F;
        this.valueSet = true;
    }

    void setDescription(String description) {
        this.description = description;
        this.descriptionSet = true;
    }

    /**
     * Unlike setDescription, this keeps no flag; hasTitle only checks for null, so setTitle(null)
     * clears the title.
     */
    void setTitle(String title) {
        this.title = title;
    }
}
