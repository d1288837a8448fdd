package com.esplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esplibrary.data.AlertBand;
import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import org.junit.Test;

import java.util.List;

/** Decodes ESP display and alert packets built from raw bytes (stubs/com/esplibrary). */
public class EspPacketTest {

    @Test
    public void decodesDisplayPacket() {
        // V1 -> broadcast, infDisplayData: "1" on the bogey counter, 4 LEDs, K with a blinking
        // front arrow, muted, system status, display on, mode 3, volume 5/2; then checksum.
        byte[] raw = ESPPacket.hexToBytes("AA D8 EA 31 09 06 06 0F 24 04 0D 0C 52 54 AB");
        List<ESPPacket> packets = ESPPacket.parse(raw);
        assertEquals(1, packets.size());
        InfDisplayData d = (InfDisplayData) packets.get(0);
        assertEquals("1", d.convertToStringImage1());
        assertEquals(4, d.getNumberOfLEDS());
        assertTrue(d.hasActiveAlerts());
        assertTrue(d.isK());
        assertFalse(d.isLaser());
        assertTrue(d.isFrontImage1());
        assertFalse(d.isFrontImage2());
        assertTrue(d.isSoft());
        assertTrue(d.isSystemStatus());
        assertTrue(d.isDisplayOn());
        assertFalse(d.isLegacyMode());
        assertEquals(3, (d.getAuxData1() & 0x0C) >> 2);
        assertEquals(0x52, d.getAuxData2());
        assertEquals("AA D8 EA 31 09 06 06 0F 24 04 0D 0C 52 54 AB", d.toString());

        raw[13] = 0x55; // a wrong checksum drops the packet
        assertTrue(ESPPacket.parse(raw).isEmpty());
    }

    @Test
    public void decodesAlertPacket() {
        // respAlertData row 1 of 2: 24.150 GHz, front 0xB0, rear 0x90, K front, priority.
        List<ESPPacket> packets = ESPPacket.parse(ESPPacket.hexToBytes("AA D8 EA 43 08 12 5E 56 B0 90 24 80 61 AB"));
        assertEquals(1, packets.size());
        assertEquals(ESPPacket.RESP_ALERT_DATA, packets.get(0).getPacketId());
        AlertData a = new AlertData(packets.get(0).getPayload());
        assertEquals(1, a.getIndex());
        assertEquals(2, a.getCount());
        assertEquals(24150, a.getFrequency());
        assertEquals(0xB0, a.getFrontSignalStrength());
        assertEquals(0x90, a.getRearSignalStrength());
        assertEquals(AlertBand.K, a.getBand());
        assertEquals(Direction.Front, a.getDirection());
        assertEquals(5, a.getBargraphStrength(Direction.Front));
        assertEquals(2, a.getBargraphStrength(Direction.Rear));
        assertTrue(a.isPriority());
        assertFalse(a.isJunkAlert());
        assertFalse(a.isEmpty());
    }
}
