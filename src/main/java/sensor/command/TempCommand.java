/*
 * Decodes one temperature as the buffer entry at index 2 minus 40, so 100 gives 60 °C and 140 °F.
 */
package sensor.command;

import obd.NumericCommand;

public abstract class TempCommand extends NumericCommand {

    private int temp = 0;

    public TempCommand(String oemCode) {
        super(oemCode);
    }

    @Override
    protected void performCalculations() {
        int A = buffer.get(2);
        temp = A - 40;
    }

    public int getTemp() { return temp; }
    public int getTempFahrenheit() { return Math.round((temp * 1.8f) + 32); }

}
