package com.obrivex.jbv1;

import java.security.MessageDigest;

/** SHA-256 digest as hex. */
public abstract class HashUtil {

    static String sha256Hex(byte[] data) {
        try {
            return JBV1Util.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            return "";
        }
    }
}
