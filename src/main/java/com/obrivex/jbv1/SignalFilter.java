package com.obrivex.jbv1;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Picks the filter rule of a preset that applies to an alert, testing rules in descending
 * priority.
 */
public class SignalFilter {
    private final ArrayList<AlertFilter> rules;

    /**
     * Loads the filter rules for the given preset and compiles their patterns.
     */
    public SignalFilter(long presetId) {
        rules = JBV1App.primaryDatabase.getAlertFilters(presetId);
        // With no rules nothing is compiled, and findMatchingRule returns null for every alert.
        if (rules.isEmpty()) return;
        // Sort by descending priority
        if (rules.size() > 1) {
            rules.sort((a, b) -> comparePriority(a, b));
        }
        // Pre-compile all patterns
        Log.d("SignalFilter", "filter count = " + rules.size() + ", creating patterns...");
        for (AlertFilter r : rules) {
            compilePatterns(r);
        }
        Log.d("SignalFilter", "patterns created, ready to filter signals");
    }

    // Turns each % wildcard value into an anchored, case-insensitive pattern;
    // a criterion without a usable value is switched off.
    private void compilePatterns(AlertFilter r) {
        if (r.matchUuid && r.uuid != null && !r.uuid.isEmpty()) {
            boolean trailingWildcard = r.uuid.endsWith("%");
            boolean leadingWildcard = r.uuid.startsWith("%");
            boolean anchorBoth = trailingWildcard && leadingWildcard;
            boolean anchorBegin = !trailingWildcard && !leadingWildcard;
            // Only % is removed. Other characters match literally. Examples: "abc" gives
            // ^abc$, "abc%" gives ^abc, "%abc" gives abc$, "%abc%" gives abc, and "%" alone
            // matches everything.
            String pattern = Pattern.quote(r.uuid.replace("%", ""));
            if (anchorBegin) {
                pattern = "^" + pattern + "$";
            } else if (!anchorBoth) {
                if (trailingWildcard) pattern = "^" + pattern;
                else pattern += "$";
            }
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            r.uuidPattern = p;
        } else {
            r.matchUuid = false;
        }

        // Unlike uuid and desc, an empty name is accepted and compiles to ^$.
        if (r.matchName && r.name != null) {
            boolean trailingWildcard = r.name.endsWith("%");
            boolean leadingWildcard = r.name.startsWith("%");
            boolean anchorBoth = trailingWildcard && leadingWildcard;
            boolean anchorBegin = !trailingWildcard && !leadingWildcard;
            String pattern = Pattern.quote(r.name.replace("%", ""));
            if (anchorBegin) {
                pattern = "^" + pattern + "$";
            } else if (!anchorBoth) {
                if (trailingWildcard) pattern = "^" + pattern;
                else pattern += "$";
            }
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            r.namePattern = p;
        } else {
            r.matchName = false;
        }
        if (r.matchDesc && r.desc != null && !r.desc.isEmpty()) {
            boolean trailingWildcard = r.desc.endsWith("%");
            boolean leadingWildcard = r.desc.startsWith("%");
            boolean anchorBoth = trailingWildcard && leadingWildcard;
            boolean anchorBegin = !trailingWildcard && !leadingWildcard;
            String pattern = Pattern.quote(r.desc.replace("%", ""));
            if (anchorBegin) {
                pattern = "^" + pattern + "$";
            } else if (!anchorBoth) {
                if (trailingWildcard) pattern = "^" + pattern;
                else pattern += "$";
            }
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            r.descPattern = p;
        } else {
            r.matchDesc = false;
        }
        // Marks the rule as compiled, so matchesRule does not compile it again.
        r.strict = true;
    }

    /**
     * Returns the priority/specificity of a single filter rule.
     * Higher = more specific. Exceptions always score highest.
     */
    public static int priorityOf(AlertFilter r) {
        int priority = 0;
        // The length includes any % characters. For example, uuid "AB%" with name matching scores
        // 3 + 2 = 5, and any negated flag adds 100.
        if (r.matchUuid && r.uuid != null)
            priority += r.uuid.length();
        if (r.matchName) priority += 2;
        if (r.matchDesc) priority += 1;
        if (r.uuidNegated || r.nameNegated || r.descNegated)
            priority += 100;
        return priority;
    }

    /**
     * Sorts rules by descending priority, so exception rules and
     * more specific rules are evaluated first.
     */
    private static int comparePriority(AlertFilter a, AlertFilter b) {
        return Integer.compare(priorityOf(b), priorityOf(a));
    }

    /**
     * Result of matching a signal against a single filter rule:
     *   0 - an enabled criterion does not match (or matching failed)
     *   2 - all enabled criteria match and a matching criterion is an exception
     *   1 - all enabled criteria match otherwise
     */
    private int matchesRule(AlertEntry alert, AlertFilter r) {
        if (!r.strict) {
            compilePatterns(r);
        }
        boolean exceptionMatch = false;
        boolean uuidMatches = false;
        boolean nameMatches = false;
        boolean descMatches = false;
        try {
            if (r.matchUuid) {
                // uuidPattern is tested against alert.name, namePattern against alert.description
                // and descPattern against alert.location.
                uuidMatches = r.uuidPattern.matcher(alert.name).find();
                if (uuidMatches && r.uuidNegated) {
                    exceptionMatch = true;
                }
            }

            if (r.matchName) {
                nameMatches = r.namePattern.matcher(alert.description).find();
                if (nameMatches && r.nameNegated) {
                    exceptionMatch = true;
                }
            }

            if (r.matchDesc) {
                descMatches = r.descPattern.matcher(alert.location).find();
                if (descMatches && r.descNegated) {
                    exceptionMatch = true;
                }
            }
        } catch (Exception e) {
            // After an exception the unchecked flags stay false, so any enabled criterion not yet
            // tested makes the rule reject.
            Log.e("SignalFilter", "error", e);
        }

        // Every enabled criterion has to match
        if ((r.matchUuid && !uuidMatches) ||
                (r.matchName && !nameMatches) ||
                (r.matchDesc && !descMatches)) {
            return 0; // Reject
        }

        return exceptionMatch ? 2 : 1;

    }

    /**
     * Finds the best matching rule for this signal.
     * Returns the first accepting rule (highest priority), or null if rejected.
     * Exception rules short-circuit immediately.
     */
    AlertFilter findMatchingRule(AlertEntry alert) {
        AlertFilter bestRule = null;
        for (AlertFilter r : rules) {
            int score = matchesRule(alert, r);
            // An exception match rejects the alert even when an earlier rule had already accepted
            // it.
            if (score == 2) return null;  // exception = instant reject
            if (score == 1 && bestRule == null) {
                bestRule = r;  // first (highest priority) accept wins
            }
        }
        return bestRule;
    }

}
