/*
 * Holds one alert-matching rule over a uuid, name or description text, each with its own negation
 * flag, plus a display label and an enabled flag. A leading or trailing '%' in the text acts as a
 * wildcard. The *Mode methods read where the '%' sits to name the comparison, and the *Text
 * methods strip it. toString joins the two into readable rule text such as "NOT name contains
 * foo".
 */
package com.obrivex.jbv1;

import java.util.regex.Pattern;

public class AlertFilter {
    /**
     * Both are 0 unless the long-form constructor is given other values; create and the short
     * constructor always leave them 0.
     */
    long lowBits;
    long highBits;

    boolean matchUuid;
    String uuid;
    boolean uuidNegated;

    boolean matchName;
    String name;
    boolean nameNegated;

    boolean matchDesc;
    String desc;
    boolean descNegated;

    boolean matchAll = false;

    String label;
    boolean enabled;

    Pattern uuidPattern = null;
    Pattern namePattern = null;
    Pattern descPattern = null;

    boolean strict = false;
    boolean verbose = false;
    // row id when this filter is a stored signal whitelist
    long whitelist_id;

    /**
     * Maps a field keyword to a filter that matches only that field; any other keyword, null
     * included, returns null. The result is disabled. Example: create("name", "%abc", true, "")
     * prints as "NOT name ends with abc".
     */
    static AlertFilter create(String lhs, String rhs, boolean negated, String label) {
        if ("uuid".equals(lhs)) {
            return new AlertFilter(true, rhs, negated, false, null, false, false, null, false, label, false);
        } else if ("name".equals(lhs)) {
            return new AlertFilter(false, null, false, true, rhs, negated, false, null, false, label, false);
        } else if ("desc".equals(lhs)) {
            return new AlertFilter(false, null, false, false, null, false, true, rhs, negated, label, false);
        } else {
            return null;
        }
    }

    AlertFilter(boolean matchUuid, String uuid, boolean uuidNegated, boolean matchName, String name, boolean nameNegated, boolean matchDesc, String desc, boolean descNegated, String label, boolean enabled) {
        this(0, 0, matchUuid, uuid, uuidNegated, matchName, name, nameNegated, matchDesc, desc, descNegated, label, enabled);
    }

    AlertFilter(long lowBits, long highBits, boolean matchUuid, String uuid, boolean uuidNegated, boolean matchName, String name, boolean nameNegated, boolean matchDesc, String desc, boolean descNegated, String label, boolean enabled) {
        this.lowBits = lowBits;
        this.highBits = highBits;
        this.matchUuid = matchUuid;
        this.uuid = uuid;
        this.uuidNegated = uuidNegated;
        this.matchName = matchName;
        this.name = name;
        this.nameNegated = nameNegated;
        this.matchDesc = matchDesc;
        this.desc = desc;
        this.descNegated = descNegated;
        this.label = label;
        this.enabled = enabled;
        // A matched field with null text becomes the empty string, so the *Mode and *Text methods
        // can call String methods on it; unmatched fields keep whatever was passed.
        if (matchUuid && uuid == null) this.uuid = "";
        if (matchName && name == null) this.name = "";
        if (matchDesc && desc == null) this.desc = "";
    }

    String descMode() {
        if (matchDesc) {
            // '%' at both ends means contains, only at the end means starts with, only at the
            // start means ends with, and none means equals. Example: "%abc%" gives contains and
            // "abc%" gives starts with. A lone "%" counts as contains, with empty text.
            boolean b = desc.startsWith("%");
            boolean e = desc.endsWith("%");
            boolean be = (b&&e);
            return (!e && !b) ? "equals" : (be ? "contains" : (e ? "starts with" : "ends with"));
        }
        return "equals";
    }

    String descText() {
        if (matchDesc) {
            // Removes every '%', including any in the middle, so "a%b" becomes "ab".
            return desc.replace("%", "");
        }
        return null;
    }

    /**
     * Applies the same '%' rule as descMode, and returns equals if name is null.
     */
    String nameMode() {
        if (matchName) {
            if (name == null) {
                return "equals";
            } else {
                boolean b = name.startsWith("%");
                boolean e = name.endsWith("%");
                boolean be = (b && e);
                return (!e && !b) ? "equals" : (be ? "contains" : (e ? "starts with" : "ends with"));
            }
        } else {
            return "equals";
        }
    }

    String nameText() {
        if (matchName) return name.replace("%", "");
        return null;
    }

    String uuidMode() {
        if (matchUuid) {
            boolean b = uuid.startsWith("%");
            boolean e = uuid.endsWith("%");
            boolean be = (b&&e);
            return (!e && !b) ? "equals" : (be ? "contains" : (e ? "starts with" : "ends with"));
        }
        return "equals";
    }

    String uuidText() {
        if (matchUuid) return uuid.replace("%","");
        return null;
    }

    @Override
    public String toString() {
        // A uuid rule hides the name and desc parts. A desc rule is appended with AND only after a
        // name rule. With no field matched, the rule text is empty. Example: label "L", name "x%",
        // desc "%y" gives "L : name starts with x AND desc ends with y".
        String result = "";
        if (matchUuid) {
            result = (!uuidNegated ? "" : "NOT ") + "uuid " + uuidMode() + " " + uuidText();
        } else if (matchName) {
            result = (!nameNegated ? "" : "NOT ") + "name " + nameMode() + " " + nameText();
            if (matchDesc) {
                result += " AND " + (!descNegated ? "" : "NOT ") + "desc " + descMode() + " " + descText();
            }
        } else if (matchDesc) {
            result = (!descNegated ? "" : "NOT ") + "desc " + descMode() + " " + descText();
        }
        // A null or empty label leaves the rule text without a prefix.
        if (this.label != null && this.label.length() > 0) {
            // prepend label
            result = this.label + " : " + result;
        }
        return result;
    }
};
