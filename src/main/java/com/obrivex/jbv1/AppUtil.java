package com.obrivex.jbv1;

import java.util.UUID;

/** Small text helpers of Aircraft. */
public abstract class AppUtil {

    /** A new random token for each aircraft session. */
    static String newSessionToken() {
        return UUID.randomUUID().toString();
    }

    /** null becomes "", other text is trimmed. */
    static String safeText(String text) {
        return text == null ? "" : text.trim();
    }
}
