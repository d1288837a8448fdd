package sensor.command;

/** Temperature read with request 010F. */
public class FirstTempCommand extends TempCommand {
    
    /**
     * Decoding comes from TempCommand; this class only fixes the request string.
     */
    public FirstTempCommand() {
        super("010F");
    }
    
}
