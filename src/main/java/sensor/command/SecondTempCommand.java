package sensor.command;

/** Temperature read with request 0146. */
public class SecondTempCommand extends TempCommand {

    /**
     * Same single-byte decoding as the other TempCommand subclasses, with its own request.
     */
    public SecondTempCommand() {
        super("0146");
    }

}
