package sensor.command;

/** Temperature read with request 0105. */
public class ThirdTempCommand extends TempCommand {

    /**
     * Same single-byte decoding as the other TempCommand subclasses, with its own request.
     */
    public ThirdTempCommand() {
        super("0105");
    }

}
