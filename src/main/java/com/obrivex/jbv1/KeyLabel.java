/*
 * Holds up to three AlertRecord3 keys and builds a label once, in the constructor, by joining the
 * usable key names with " > " in root, mid, leaf order.
 */
package com.obrivex.jbv1;

class KeyLabel {
    AlertRecord3 rootKey;
    AlertRecord3 midKey;
    AlertRecord3 leafKey;
    /**
     * Set only by the constructor, so later changes to the key fields leave it unchanged.
     */
    String label;

    /**
     * Root counts only when both its name and code are set, and leaf and mid need only a name,
     * except that a mid shown alone also needs a code. For example, root "A" with a code, mid null
     * and leaf "C" gives "A > C".
     */
    KeyLabel(AlertRecord3 rootKey, AlertRecord3 midKey, AlertRecord3 leafKey) {
        this.rootKey = rootKey;
        this.midKey = midKey;
        this.leafKey = leafKey;

        // Build the display label from whichever keys are present
        if (this.rootKey == null || this.rootKey.name == null || this.rootKey.code == null) {
            if (this.leafKey == null || this.leafKey.name == null) {
                if (this.midKey != null && this.midKey.name != null && this.midKey.code != null) {
                    this.label = midKey.name;
                } else {
                    this.label = "<no key!>";
                }
            } else if (this.midKey == null || this.midKey.name == null) {
                this.label = this.leafKey.name;
            } else {
                this.label = midKey.name + " > " + this.leafKey.name;
            }
        } else if (this.leafKey == null || this.leafKey.name == null) {
            if (this.midKey == null || this.midKey.name == null) {
                this.label = this.rootKey.name;
            } else {
                this.label = this.rootKey.name + " > " + this.midKey.name;
            }
        } else if (this.midKey == null || this.midKey.name == null) {
            this.label = this.rootKey.name + " > " + this.leafKey.name;
        } else {
            this.label = this.rootKey.name + " > " + this.midKey.name + " > " + this.leafKey.name;
        }
    }

}
