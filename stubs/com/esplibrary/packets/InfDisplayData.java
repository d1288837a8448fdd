// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.packets;

import com.esplibrary.constants.DeviceId;

/**
 * infDisplayData (0x31) payload: 0 bogey counter image 1, 1 bogey counter image 2 (the off phase of
 * blinking segments), 2 bar graph (bit n = LED n+1), 3 band/arrow image 1, 4 band/arrow image 2
 * (bit 0 laser, 1 Ka, 2 K, 3 X, 4 Ku, 5 front, 6 side, 7 rear), 5 aux0 (bit 0 soft mute,
 * 1 TS holdoff, 2 system status, 3 display on, 4 Euro mode, 5 custom sweep, 6 legacy),
 * 6 aux1 (bits 2-3 mode, 4 auto mute, 5 double tap), 7 aux2 (high nibble main volume, low mute volume).
 */
public class InfDisplayData extends ESPPacket {

    public InfDisplayData(int destination, int origin, byte[] payload) {
        super(destination, origin, INF_DISPLAY_DATA, payload);
    }

    /** A display packet broadcast by the detector. */
    public InfDisplayData(byte[] payload) {
        this(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(), payload);
    }

    private int bands() {
        return u(3) | u(4);
    }

    public boolean isSoft() {
        return (u(5) & 0x01) != 0;
    }

    public boolean isSystemStatus() {
        return (u(5) & 0x04) != 0;
    }

    public boolean isDisplayOn() {
        return (u(5) & 0x08) != 0;
    }

    public boolean isEuroMode() {
        return (u(5) & 0x10) != 0;
    }

    public boolean isCustomSweep() {
        return (u(5) & 0x20) != 0;
    }

    public boolean isLegacyMode() {
        return (u(5) & 0x40) != 0;
    }

    public byte getAuxData1() {
        return (byte) u(6);
    }

    public byte getAuxData2() {
        return (byte) u(7);
    }

    /** True while any band or arrow indicator is lit. */
    public boolean hasActiveAlerts() {
        return bands() != 0;
    }

    public boolean isLaser() {
        return (bands() & 0x01) != 0;
    }

    public boolean isK() {
        return (bands() & 0x04) != 0;
    }

    public boolean isFrontImage1() {
        return (u(3) & 0x20) != 0;
    }

    public boolean isFrontImage2() {
        return (u(4) & 0x20) != 0;
    }

    public boolean isSideImage1() {
        return (u(3) & 0x40) != 0;
    }

    public boolean isSideImage2() {
        return (u(4) & 0x40) != 0;
    }

    public boolean isRearImage1() {
        return (u(3) & 0x80) != 0;
    }

    public boolean isRearImage2() {
        return (u(4) & 0x80) != 0;
    }

    /** Number of lit signal strength LEDs. */
    public int getNumberOfLEDS() {
        return Integer.bitCount(u(2));
    }

    /** Before 4.1032 the detector shows junk alerts as a J on the bogey counter. */
    public boolean isJunk() {
        return "J".equals(convertToStringImage1());
    }

    /** The character shown by bogey counter image 1 (segments a..g = bits 0..6; the dot is ignored). */
    public String convertToStringImage1() {
        return sevenSegmentToString(u(0));
    }

    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F,
            0x77, 0x7C, 0x39, 0x58, 0x5E, 0x79, 0x71, 0x1E, 0x38, 0x30, 0x73, 0x3E, 0x1C, 0x40, 0x00};
    private static final String CHARS = "0123456789AbCcdEFJLlPUu- ";

    public static String sevenSegmentToString(int image) {
        int segments = image & 0x7F;
        for (int k = 0; k < SEGMENTS.length; k++) {
            if (SEGMENTS[k] == segments) return String.valueOf(CHARS.charAt(k));
        }
        return "?";
    }

    /** The bogey counter image that shows the given character (0 for unknown characters). */
    public static int stringToSevenSegment(char c) {
        int k = CHARS.indexOf(c);
        return k < 0 ? 0 : SEGMENTS[k];
    }
}
