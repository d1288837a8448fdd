/*
 * Turns a little-endian binary blob into a JSON object with a now time and an ac array holding one
 * entry per fixed-size record. decode reads four unsigned 32-bit header words and takes the record
 * size from the third. It then walks the buffer one stride at a time, rereading each record as
 * signed ints, unsigned shorts, signed shorts and unsigned bytes; each helper first moves the
 * shared ByteBuffer position to the offset. Any exception makes decode log and return null.
 */
package com.obrivex.jbv1;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decodes a bin-craft binary aircraft blob into an equivalent JSON object
 * with a "now" timestamp and an "ac" array of aircraft.
 */
public abstract class BinCraftDecoder {

    /** fixed-point scale of the coordinates */

    private static double SCALE = 1000000;
    /** decode an array of bytes as a bin-craft blob

	@return JSON equivalent or null on error
     */
    public static JSONObject decode(byte[] array) {
	try {
	    ByteBuffer payload = ByteBuffer.wrap(array);
	    payload.order(ByteOrder.LITTLE_ENDIAN);
	    long[] header = readUnsignedInts(payload, 0);
	    // Joins the low and high words into one 64-bit value, e.g. low 5 and high 1 give
	    // 4294967301.
	    long now = header[0] + header[1] * 0x100000000L;
	    int stride = (int)header[2];
	    // A non-positive stride would stop the loop from advancing, so it is rejected before any
	    // output is built.
	    if (stride <= 0) {
		Log.e("BinCraftDecoder", "invalid stride " + header[2]);
		return null;
	    }
	    long messages = header[3];
	    JSONObject result = new JSONObject();
	    result.put("now", now);
	    JSONArray ac = new JSONArray();
	    result.put("ac", ac);
	    // Records start one stride in, because the first stride bytes hold the header; a record
	    // with fewer than 105 bytes left makes a read throw, and the whole result becomes null.
	    for (int i = stride; i < array.length; i += stride) {
		int[] ints = readInts(payload, i);
		int[] u = readUnsignedShorts(payload, i);
		short[] shorts = readShorts(payload, i);
		short[] bytes = readBytesAsShorts(payload, i);
		// Keeps the low 24 bits as hex, zero-padded to six digits, e.g. 0xABC becomes 000abc.
		String hex = toHex(ints[0] & 0xffffff);
		while (hex.length() < 6) { hex = "0" + hex; }
		double seenPos = u[2] / 10.0;
		int gs = shorts[17];
		// The raw value is divided by ten and rounded, e.g. 1234 gives 123.
		gs = Math.round(gs/10f);
		// Coordinates are fixed-point with six decimals, e.g. 52520000 becomes 52.52.
		double lon = ints[2] / SCALE;
		double lat = ints[3] / SCALE;
		int barometricVR = shorts[8] * 8;
		int geometricVR = shorts[9] * 8;
		// Altitudes step by 25 and rates by 8, e.g. a raw altitude of 1400 gives 35000.
		int baroAltitude = shorts[10] * 25;
		int geoAltitude = shorts[11] * 25;
		String squawkHex = toHex(u[16]);
		while (squawkHex.length() < 4) { squawkHex = "0" + squawkHex; }
		int tas = u[28];
		int ias = u[29];
		// Integer division drops the remainder, so a raw 8999 gives a track of 99.
		int track = shorts[20]/90;
		float trackRate = shorts[21]/100f;
		int airGround = (bytes[68] & 0xf);
		int category = bytes[64];
		String aircraftCategory;
		// Zero shows as None; any other value is written as upper-case hex, keeping at most the
		// last two digits.
		if (category == 0) {
		    aircraftCategory = "None";
		} else {
		    String cat = toHex(category).toUpperCase();
		    if (cat.length() > 2) { cat = cat.substring(cat.length()-2); }
		    aircraftCategory = cat;
		}
		// The high nibble of byte 67 selects the address type name.
		String type = categoryName( (bytes[67]&0xf0)>>4 );
		String flight = readString(bytes, 78, 86);
		String modelIcao = readString(bytes, 88, 92);
		String reg = readString(bytes, 92, 104);
		JSONObject aircraft = new JSONObject();
		aircraft
		    .put("hex", hex)
		    .put("type", type)
		    .put("seen_pos", seenPos)
		    .put("lat", lat)
		    .put("lon", lon)
		    .put("alt_baro", baroAltitude)
		    .put("alt_geom", geoAltitude)
		    .put("baro_rate", barometricVR)
		    .put("geom_rate", geometricVR)
		    .put("track", track)
		    .put("track_rate", trackRate)
		    .put("gs", gs)
		    .put("tas", tas)
		    .put("ias", ias)
		    .put("airground", airGround)
		    .put("model_icao", modelIcao)
		    .put("flight", flight)
		    .put("reg", reg)
		    .put("squawk", squawkHex)
		    .put("category", aircraftCategory);
		ac.put(aircraft);
	    }
	    return result;
	} catch (Exception ex) {
	    Log.e("BinCraftDecoder", "error", ex);
	}
	return null;
    }
    static public String readString(short[] bytes, int i, int end) {
	StringBuilder s = new StringBuilder();
	// Copies until a zero byte or the end index, keeping only characters 33 to 126, so spaces
	// inside the text are dropped as well.
	while ((bytes[i] != 0) && (i < end)) {
	    if (32 < bytes[i] && bytes[i] < 127) {
		s.append((char)bytes[i]);
	    };
	    i++;
	}
	return s.toString().trim();
    }
    static public String toHex(int v) {
	return Integer.toHexString(v);
    } 
    /** name of an address type code */

    static public String categoryName(int a) {
	switch (a) {
	case 0: return "adsb_icao";
	case 1: return "adsb_icao_nt";
	case 2: return "adsr_icao";
	case 3: return "tisb_icao";
	case 4: return "adsc";
	case 5: return "mlat";
	case 6: return "other";
	case 7: return "mode_s";
	case 8: return "adsb_other";
	case 9: return "adsr_other";
	case 10: return "tisb_trackfile";
	case 11: return "tisb_other";
	case 12: return "mode_ac";
	}
	return "unknown";
    }

    /**
     * Prepends c until the length is reached, e.g. ab padded to 4 with 0 gives 00ab; null returns
     * null, and input of that length or longer comes back unchanged.
     */
    public static String padLeft(String input, int length, char c) {
	if (input == null) {
	    return null;
	}
	int inputLength = input.length();
	if (inputLength < length) {
	    StringBuilder buffer = new StringBuilder();
	    while (inputLength < length) {
		buffer.append(c);
		inputLength += 1;
	    }
	    input = buffer.append(input).toString();
	}
	return input;
    }

    /** 22 signed shorts of the record starting at offset */
    static public short[] readShorts(ByteBuffer buf, int offset) {
	short[] u = new short[22];
	((Buffer) buf).position(offset);
	for (int i = 0; i < 22; i+= 1) {
	    u[i] = buf.getShort();
	}
	return u;
    }

    static public int[] readInts(ByteBuffer buf, int offset) {
	int[] u = new int[4];
	((Buffer) buf).position(offset);
	for (int i = 0; i < 4; i+= 1) {
	    u[i] = buf.getInt();
	}
	return u;
    }

    static public int[] readUnsignedShorts(ByteBuffer buf, int offset) {
	int[] u = new int[30];
	((Buffer) buf).position(offset);
	for (int i = 0; i < 30; i+= 1) {
	    // Masking maps negative shorts into 0 to 65535, e.g. -1 becomes 65535.
	    u[i] = buf.getShort() & ((1<<16)-1);
	}
	return u;
    }

    static public long[] readUnsignedInts(ByteBuffer buf, int offset) {
	long[] u = new long[4];
	((Buffer) buf).position(offset);
	for (int i = 0; i < 4; i+= 1) {
	    u[i] = buf.getInt() & ((1L<<32)-1);
	}
	return u;
    }

    /** fields 0 to +104 (105 fields, 105 bytes) */

    static public short[] readBytesAsShorts(ByteBuffer buf, int offset) {
	short[] u = new short[105];
	((Buffer) buf).position(offset);
	for (int i = 0; i < 105; i+= 1) {
	    u[i] = (short)(buf.get() & ((1<<8)-1));
	}
	return u;
    }
}
