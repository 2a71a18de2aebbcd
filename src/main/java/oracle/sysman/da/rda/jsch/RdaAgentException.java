package oracle.sysman.da.rda.jsch;

/**
 * <p>Error when communicating with a local agent.</p>
 */
public class RdaAgentException extends Exception {

    /**
     * @param in_message Error message
     */
    public RdaAgentException( String in_message ) {
        // Only a message is kept, with no cause.
        super( in_message );
    }
}
