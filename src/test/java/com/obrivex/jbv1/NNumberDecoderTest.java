/*
 * Checks NNumberDecoder.hexToNNumber on upper- and lower-case addresses, and checks that a
 * five-digit string, non-hex text and the address ADF7C8 all give an empty string.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NNumberDecoderTest {
    @Test public void decodesIcaoAddressesToRegistrations() {
        assertEquals("N1", NNumberDecoder.hexToNNumber("a00001"));
        assertEquals("N1A", NNumberDecoder.hexToNNumber("A00002"));
        assertEquals("N1AA", NNumberDecoder.hexToNNumber("A00003"));
        // 10485761 is a00001 in hex, so this address lies 601 above the one in the first
        // assertion.
        assertEquals("N10", NNumberDecoder.hexToNNumber(Integer.toHexString(10485761 + 601)));
        assertEquals("", NNumberDecoder.hexToNNumber("ADF7C8"));
        assertEquals("", NNumberDecoder.hexToNNumber("A0001"));
        assertEquals("", NNumberDecoder.hexToNNumber("XYZ123"));
    }
}
