/*
 * Reads channel temperatures for one code. The constructor maps the code to a request string and a
 * layout, and performCalculations decodes the response buffer into Celsius fields. Codes 21–24 use
 * the second group, the four C codes read one value at indexes 2 and 3, and every other code,
 * 11–14 included, uses the first group. Each group is a mask byte plus four two-byte values
 * starting at index 2. A group's mask is read only on the first call and kept afterwards, and
 * getValue returns the field named by the code.
 */
package sensor.command;

import obd.NumericCommand;

public class MultiChannelCommand extends NumericCommand {
    // Track parsed groups
    private boolean groupOneParsed = false;
    /**
     * Once set, these flags stop the mask byte from being read again for the life of this object,
     * so a changed mask in a later response leaves the enabled channels as first seen.
     */
    private boolean groupTwoParsed = false;
    // channels enabled
    boolean channel11Enabled = false;
    boolean channel12Enabled = false;
    boolean channel13Enabled = false;
    boolean channel14Enabled = false;
    boolean channel21Enabled = false;
    boolean channel22Enabled = false;
    boolean channel23Enabled = false;
    boolean channel24Enabled = false;
    boolean channel31Enabled = false;
    boolean channel32Enabled = false;
    boolean channel33Enabled = false;
    boolean channel34Enabled = false;
    boolean channel41Enabled = false;
    boolean channel42Enabled = false;
    boolean channel43Enabled = false;
    boolean channel44Enabled = false;
    // channel temperatures
    int temp11 = 0;
    /**
     * A temperature field changes only while its channel is enabled, so a disabled channel keeps 0
     * or its last decoded value.
     */
    int temp12 = 0;
    int temp13 = 0;
    int temp14 = 0;
    int temp21 = 0;
    int temp22 = 0;
    int temp23 = 0;
    int temp24 = 0;
    int reservedTemp1 = 0;
    int reservedTemp2 = 0;
    int reservedTemp3 = 0;
    int reservedTemp4 = 0;
    // typeC only
    int singleTemp = 0;
    private final String code;
    /**
     * Exactly one of these three flags is true, chosen by the constructor switch;
     * performCalculations branches on them.
     */
    private final boolean isDefaultLayout;
    private final boolean isTypeTwo;
    private final boolean isTypeC;

    /**
     * Joins a high and low byte as hi * 256 + lo, divides by 10, subtracts 40 and rounds; hi 3 and
     * lo 32 give 800, then 80.0, then 40.
     */
    private int decodeCelsius(int hi, int lo) {
        return Math.round((hi * 256f + lo) / 10f - 40f);
    }
    /**
     * Returns 0 or 1 for the given bit, bit 0 being the lowest; value 5 (binary 101) has bits 0
     * and 2 set.
     */
    private int bitAt(int value, int bit) {
        return (value >> bit) & 1;
    }

    public MultiChannelCommand(String oemCode) {
        // hexForCode is static because it runs inside the super call, before any field of this
        // object is set.
        super(hexForCode(oemCode));
        this.code = oemCode;
        // Set booleans based on code
        switch (code) {
            case "21": case "22": case "23": case "24":
                isTypeTwo = true;
                isDefaultLayout = false;
                isTypeC = false;
                break;

            case "C11": case "C12": case "C21": case "C22":
                isTypeC = true;
                isDefaultLayout = false;
                isTypeTwo = false;
                break;

            default: // 11-14 at offset 2
                // Any code not matched above, not only 11 to 14, takes this layout and the 0178
                // request.
                isDefaultLayout = true;
                isTypeTwo = false;
                isTypeC = false;
                break;
        }
    }

    /**
     * Codes 21–24 share one request and each C code has its own, while any other code falls to the
     * default request.
     */
    private static String hexForCode(String code) {
        switch (code) {
            case "21": case "22": case "23": case "24":
                return "0179";
            case "C11": return "013C";
            case "C12": return "013E";
            case "C21": return "013D";
            case "C22": return "013F";
            default:    return "0178";
        }
    }

    @Override
    protected void performCalculations() {
        // Groups/offsets based on code
        int groupOneOffset = 0; // used by 11-14
        int groupTwoOffset = 0; // used by 21-24

        // With the flags the constructor sets, the default layout ends with groupOneOffset 2 and
        // codes 21–24 with groupTwoOffset 2. C codes leave both at 0, as they read fixed indexes.
        if (isDefaultLayout) {
            if (isTypeTwo) {
                groupTwoOffset = 12;
                groupOneOffset = 2;
            } else {
                groupOneOffset = 2;
            }
        } else {
            if (isTypeTwo) {
                groupTwoOffset = 2;
            }
        }

        // Type 1 groups
        if (isDefaultLayout) {
            int head = groupOneOffset; // 2 for codes 11-14
            // Nine entries are read from head: the mask byte, then the pairs (b1,b2), (c,c1),
            // (c2,d) and (d1,d2), one per channel. All nine are read even for disabled channels,
            // so the buffer must hold at least head + 9 entries.
            int a = buffer.get(head + 0);
            int b1 = buffer.get(head + 1);
            int b2 = buffer.get(head + 2);
            int c = buffer.get(head + 3);
            int c1 = buffer.get(head + 4);
            int c2 = buffer.get(head + 5);
            int d = buffer.get(head + 6);
            int d1 = buffer.get(head + 7);
            int d2 = buffer.get(head + 8);

            // ← PARSE ONCE
            if (!groupOneParsed) {
                // Bits 0 to 3 of the mask enable channels 1 to 4 of the group; a mask of 5 enables
                // channels 11 and 13 only.
                channel11Enabled = (bitAt(a, 0) == 1);
                channel12Enabled = (bitAt(a, 1) == 1);
                channel13Enabled = (bitAt(a, 2) == 1);
                channel14Enabled = (bitAt(a, 3) == 1);
                groupOneParsed = true;
            }

            if (channel11Enabled) {
                temp11 = decodeCelsius(b1, b2);
            }
            if (channel12Enabled) {
                temp12 = decodeCelsius(c, c1);
            }
            if (channel13Enabled) {
                temp13 = decodeCelsius(c2, d);
            }
            if (channel14Enabled) {
                temp14 = decodeCelsius(d1, d2);
            }
        }

        // Type 2 groups
        if (isTypeTwo) {
            int head = groupTwoOffset; // 2 for codes 21-24
            // Same nine-entry layout as the first group, starting at groupTwoOffset.
            int a = buffer.get(head + 0);
            int b1 = buffer.get(head + 1);
            int b2 = buffer.get(head + 2);
            int c = buffer.get(head + 3);
            int c1 = buffer.get(head + 4);
            int c2 = buffer.get(head + 5);
            int d = buffer.get(head + 6);
            int d1 = buffer.get(head + 7);
            int d2 = buffer.get(head + 8);

            // ← PARSE CHANNEL ENABLEMENTS ONCE
            if (!groupTwoParsed) {
                channel21Enabled = (bitAt(a, 0) == 1);
                channel22Enabled = (bitAt(a, 1) == 1);
                channel23Enabled = (bitAt(a, 2) == 1);
                channel24Enabled = (bitAt(a, 3) == 1);
                groupTwoParsed = true;
            }

            if (channel21Enabled) {
                temp21 = decodeCelsius(b1, b2);
            }
            if (channel22Enabled) {
                temp22 = decodeCelsius(c, c1);
            }
            if (channel23Enabled) {
                temp23 = decodeCelsius(c2, d);
            }
            if (channel24Enabled) {
                temp24 = decodeCelsius(d1, d2);
            }
        }

        // Type C single value
        if (isTypeC) {
            // C codes carry no mask, so this pair is decoded on every call.
            singleTemp = decodeCelsius(buffer.get(2), buffer.get(3));
        }

    }

    public String getCode() { return code; }
    /**
     * C codes and any unlisted code fall to singleTemp, which only C codes ever write.
     */
    public int getValue() {
        switch (code) {
            case "11": return temp11;
            case "12": return temp12;
            case "13": return temp13;
            case "14": return temp14;
            case "21": return temp21;
            case "22": return temp22;
            case "23": return temp23;
            case "24": return temp24;
            default:   return singleTemp;
        }
    }
    public int getFahrenheit() {
        // Converts the already rounded Celsius value, so 40 gives 104.
        return Math.round(getValue() * 1.8f + 32f);
    }
}
