// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.data;

/**
 * The six user bytes of a Gen2 detector (respUserBytes 0x12 / reqWriteUserBytes 0x13). Unset bits
 * read 1, so 0xFF bytes are factory defaults. This stand-in keeps auto mute in byte 3 bits 6-7 and
 * Ka sensitivity in byte 3 bits 4-5 (code 3 = default).
 */
public class V19UserSettings {

    public enum AutoMute { Off, On, OnAdvancedUnmuting }

    public enum KaSensitivity { Full, Original, Relaxed }

    private final byte[] bytes;

    public V19UserSettings(byte[] userBytes) {
        bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = i < userBytes.length ? userBytes[i] : (byte) 0xFF;
    }

    public byte[] getUserBytes() {
        return bytes.clone();
    }

    private int field(int shift) {
        return (bytes[3] >> shift) & 0x03;
    }

    public AutoMute getAutoMute() {
        int code = field(6);
        return code == 3 ? AutoMute.On : code == 2 ? AutoMute.OnAdvancedUnmuting : AutoMute.Off;
    }

    public KaSensitivity getKaSensitivity() {
        int code = field(4);
        return code == 2 ? KaSensitivity.Original : code == 1 ? KaSensitivity.Relaxed : KaSensitivity.Full;
    }

    public void setKaSensitivity(KaSensitivity sensitivity) {
        int code = sensitivity == KaSensitivity.Original ? 2 : sensitivity == KaSensitivity.Relaxed ? 1 : 3;
        bytes[3] = (byte) ((bytes[3] & ~0x30) | (code << 4));
    }
}
