package obd;

import com.github.pires.obd.commands.ObdCommand;

/**
 * An OBD-II request whose reply bytes the subclass decodes into numbers in performCalculations.
 * Sending the request and filling {@code buffer} with the reply is done by obd-java-api's
 * ObdCommand.run.
 */
public abstract class NumericCommand extends ObdCommand {

    public NumericCommand(String command) {
        super(command);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getCalculatedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return getCommandPID();
    }
}
