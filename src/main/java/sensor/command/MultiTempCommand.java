/*
 * Sends one request for four values and decodes them from a single response. Three one-byte
 * temperatures sit at buffer indexes 2, 4 and 6, each offset by 40, and one two-byte value at
 * indexes 8 and 9 is divided by 1000. matchesResult checks the raw result string against the
 * expected layout, and the getters return Celsius, Fahrenheit or the scaled value.
 */
package sensor.command;

import android.util.Log;

import obd.NumericCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Multi Temperatures */
public class MultiTempCommand extends NumericCommand {

    // Response carrying the values for 05, 0F, 46 and 42
    private static final Pattern resultPattern = Pattern.compile(
            "05[0-9A-F]{2}0F[0-9A-F]{2}46[0-9A-F]{2}42[0-9A-F]{4}"
    );

    private int temp1 = 0;  // 0F
    private int temp2 = 0;  // 46
    private int temp3 = 0;  // 05
    private float rawValue = 0f;   // 42

    public MultiTempCommand() {
        super("01050F4642"); // 05 0F 46 42
    }

    @Override
    protected void performCalculations() {
        temp3 = buffer.get(2) - 40; // 05
        temp1 = buffer.get(4) - 40; // 0F
        temp2 = buffer.get(6) - 40; // 46
        float hi = buffer.get(8);    // 42 first byte
        float lo = buffer.get(9);    // 42 second byte
        // For example, hi 48 and lo 57 give 12345, so rawValue is 12.345 and getRawValue returns
        // 12.3.
        rawValue = (hi * 256f + lo) / 1000.0f;
    }

    public int getTemp3() {
        return temp3;
    }

    public int getTemp3Fahrenheit() {
        return Math.round(temp3 * 1.8f + 32f);

    }

    public int getTemp1() {
        return temp1;
    }

    public int getTemp1Fahrenheit() {
        return Math.round(temp1 * 1.8f + 32f);
    }

    public int getTemp2() {
        return temp2;
    }
    public int getTemp2Fahrenheit() {
        return Math.round(temp2 * 1.8f + 32f);
    }

    public float getRawValue() {
        return (Math.round(rawValue * 10f) / 10f);
    }

    public boolean matchesResult() {
        try {
            Matcher resultMatcher = resultPattern.matcher(getResult());
            // find() accepts the layout anywhere in the result; any exception is logged and
            // answered with false.
            return resultMatcher.find();
        }
        catch (Exception e) {
            Log.e("MultiTempCommand", "multiResultTester error", e);
        }
        return false;
    }

}
