// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
// Packet framing follows the published ESP protocol:
// 0xAA, 0xD0|destination, 0xE0|origin, packet id, length, payload, [checksum], 0xAB.
package com.esplibrary.packets;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One ESP packet. */
public class ESPPacket {
    public static final int REQ_VERSION = 0x01, RESP_VERSION = 0x02;
    public static final int REQ_SERIAL_NUMBER = 0x03, RESP_SERIAL_NUMBER = 0x04;
    public static final int REQ_USER_BYTES = 0x11, RESP_USER_BYTES = 0x12, REQ_WRITE_USER_BYTES = 0x13;
    public static final int REQ_FACTORY_DEFAULT = 0x14;
    public static final int REQ_WRITE_SWEEP_DEFINITION = 0x15, REQ_ALL_SWEEP_DEFINITIONS = 0x16;
    public static final int RESP_SWEEP_DEFINITION = 0x17, RESP_SWEEP_WRITE_RESULT = 0x21;
    public static final int INF_DISPLAY_DATA = 0x31;
    public static final int REQ_TURN_OFF_MAIN_DISPLAY = 0x32, REQ_TURN_ON_MAIN_DISPLAY = 0x33;
    public static final int REQ_MUTE_ON = 0x34, REQ_MUTE_OFF = 0x35, REQ_CHANGE_MODE = 0x36;
    public static final int REQ_CURRENT_VOLUME = 0x37, RESP_CURRENT_VOLUME = 0x38, REQ_WRITE_VOLUME = 0x39;
    public static final int REQ_ABORT_AUDIO_DELAY = 0x3A;
    public static final int REQ_START_ALERT_DATA = 0x41, REQ_STOP_ALERT_DATA = 0x42, RESP_ALERT_DATA = 0x43;
    public static final int RESP_DATA_RECEIVED = 0x61, REQ_BATTERY_VOLTAGE = 0x62, RESP_BATTERY_VOLTAGE = 0x63;
    public static final int RESP_UNSUPPORTED_PACKET = 0x64, RESP_REQUEST_NOT_PROCESSED = 0x65;
    public static final int REQ_SAVVY_STATUS = 0x71, REQ_VEHICLE_SPEED = 0x73, REQ_OVERRIDE_THUMBWHEEL = 0x75;

    /** Id of a detector that sends no checksum; every other packet carries one. */
    static final int V1_WITHOUT_CHECKSUM = 0x09;

    protected final int destination;
    protected final int origin;
    protected final int packetId;
    protected final byte[] payload;

    public ESPPacket(int destination, int origin, int packetId, byte[] payload) {
        this.destination = destination & 0x0F;
        this.origin = origin & 0x0F;
        this.packetId = packetId & 0xFF;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public int getDestination() {
        return destination;
    }

    public int getOrigin() {
        return origin;
    }

    public int getPacketId() {
        return packetId;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** Payload byte i as 0..255, 0 when the payload is shorter. */
    protected int u(int i) {
        return i < payload.length ? payload[i] & 0xFF : 0;
    }

    private static boolean hasChecksum(int destination, int origin) {
        return destination != V1_WITHOUT_CHECKSUM && origin != V1_WITHOUT_CHECKSUM;
    }

    public byte[] toBytes() {
        boolean cs = hasChecksum(destination, origin);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xD0 | destination);
        out.write(0xE0 | origin);
        out.write(packetId);
        out.write(payload.length + (cs ? 1 : 0));
        out.write(payload, 0, payload.length);
        if (cs) {
            int sum = 0;
            for (byte b : out.toByteArray()) sum += b & 0xFF;
            out.write(sum & 0xFF);
        }
        out.write(0xAB);
        return out.toByteArray();
    }

    /** Finds every well-formed packet in raw bytes; bytes that frame no valid packet are skipped. */
    public static List<ESPPacket> parse(byte[] raw) {
        List<ESPPacket> packets = new ArrayList<>();
        int i = 0;
        while (i + 5 < raw.length) {
            int len = raw[i + 4] & 0xFF;
            int end = i + 5 + len;
            if ((raw[i] & 0xFF) != 0xAA || (raw[i + 1] & 0xF0) != 0xD0 || (raw[i + 2] & 0xF0) != 0xE0
                    || end >= raw.length || (raw[end] & 0xFF) != 0xAB) {
                i++;
                continue;
            }
            int dest = raw[i + 1] & 0x0F, orig = raw[i + 2] & 0x0F, id = raw[i + 3] & 0xFF;
            int dataLen = len;
            if (hasChecksum(dest, orig)) {
                int sum = 0;
                for (int k = i; k < end - 1; k++) sum += raw[k] & 0xFF;
                if (len == 0 || (sum & 0xFF) != (raw[end - 1] & 0xFF)) {
                    i++;
                    continue;
                }
                dataLen--;
            }
            byte[] data = Arrays.copyOfRange(raw, i + 5, i + 5 + dataLen);
            // Only infDisplayData packets get their own class here, and every other id, replies
            // included, comes back as a plain ESPPacket. The real ESP library instead decodes each
            // response into its own packet type.
            packets.add(id == INF_DISPLAY_DATA ? new InfDisplayData(dest, orig, data)
                    : new ESPPacket(dest, orig, id, data));
            i = end + 1;
        }
        return packets;
    }

    /** Bytes from hex text such as "AA D8 EA 31 ..." (any separators, "0x" prefixes allowed). */
    public static byte[] hexToBytes(String text) {
        String hex = text.replaceAll("0[xX]", "").replaceAll("[^0-9A-Fa-f]", "");
        byte[] out = new byte[hex.length() / 2];
        for (int k = 0; k < out.length; k++) {
            out[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : toBytes()) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }
}
