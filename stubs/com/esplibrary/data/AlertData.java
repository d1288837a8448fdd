// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.data;

import java.util.Arrays;

/**
 * One row of an alert table (respAlertData 0x43 payload): 0 index (high nibble) and count (low nibble),
 * 1-2 frequency in MHz, 3 front signal strength, 4 rear signal strength, 5 band/arrow byte
 * (bit 0 laser, 1 Ka, 2 K, 3 X, 4 Ku, 5 front, 6 side, 7 rear), 6 aux0 (bit 7 priority, bit 6 junk).
 */
public class AlertData {
    /**
     * Raw strengths at which the bar graph lights 1..8 LEDs; the same steps the app uses to turn a
     * percentage back into a raw strength (AlertDataWrapper).
     */
    private static final int[] BAR_THRESHOLDS = {0x88, 0x90, 0x9A, 0xA4, 0xAE, 0xB8, 0xC2, 0xCC};

    private byte[] data = new byte[7];

    public AlertData() {
    }

    public AlertData(byte[] payload) {
        data = Arrays.copyOf(payload, 7);
    }

    private int u(int i) {
        return data[i] & 0xFF;
    }

    public byte[] getBytes() {
        return data.clone();
    }

    public int getIndex() {
        return u(0) >> 4;
    }

    public int getCount() {
        return u(0) & 0x0F;
    }

    /** An alert table row with count 0 is the V1's "no alerts" table. */
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public int getFrequency() {
        return (u(1) << 8) | u(2);
    }

    public int getFrontSignalStrength() {
        return u(3);
    }

    public int getRearSignalStrength() {
        return u(4);
    }

    public boolean isLaser() {
        return (u(5) & 0x01) != 0;
    }

    public boolean isKa() {
        return (u(5) & 0x02) != 0;
    }

    public boolean isK() {
        return (u(5) & 0x04) != 0;
    }

    public boolean isX() {
        return (u(5) & 0x08) != 0;
    }

    public boolean isKu() {
        return (u(5) & 0x10) != 0;
    }

    public boolean isPriority() {
        return (u(6) & 0x80) != 0;
    }

    public boolean isJunkAlert() {
        return (u(6) & 0x40) != 0;
    }

    public AlertBand getBand() {
        if (isLaser()) return AlertBand.Laser;
        if (isKa()) return AlertBand.Ka;
        if (isK()) return AlertBand.K;
        if (isX()) return AlertBand.X;
        if (isKu()) return AlertBand.Ku;
        return AlertBand.Invalid;
    }

    public Direction getDirection() {
        if ((u(5) & 0x20) != 0) return Direction.Front;
        if ((u(5) & 0x40) != 0) return Direction.Side;
        if ((u(5) & 0x80) != 0) return Direction.Rear;
        return Direction.Invalid;
    }

    /** Front or rear strength; side (and no arrow) takes the stronger of the two. */
    public int getSignalStrengthForDirection(Direction dir) {
        if (dir == Direction.Front) return getFrontSignalStrength();
        if (dir == Direction.Rear) return getRearSignalStrength();
        return Math.max(getFrontSignalStrength(), getRearSignalStrength());
    }

    /** Number of bar graph LEDs (0-8) for the strength in the given direction. */
    public int getBargraphStrength(Direction dir) {
        int strength = getSignalStrengthForDirection(dir);
        int bars = 0;
        while (bars < BAR_THRESHOLDS.length && strength >= BAR_THRESHOLDS[bars]) bars++;
        return bars;
    }

    public void copy(AlertData other) {
        data = other.getBytes();
    }

    public void reset() {
        data = new byte[7];
    }

    @Override
    public String toString() {
        return "Pri: " + isPriority() + " Freq= " + getFrequency()
                + " F= " + String.format("%02X", getFrontSignalStrength())
                + " R= " + String.format("%02X", getRearSignalStrength())
                + " Band: " + getBand() + " Dir: " + getDirection().toString().charAt(0);
    }
}
