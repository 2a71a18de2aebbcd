package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.JSch;

/**
 * <p>JSch object used by RdaInstance when the library does not expose its version; it only
 * adds a trace of its creation.</p>
 */
public class RdaJsch extends JSch {

    private String prefix    = "JSCH";
    private String className = "RdaJsch";
    private byte   level     = 0;

    /**
     * Constructor.
     *
     * @param in_prefix Trace prefix
     * @param in_level  Trace level
     */
    public RdaJsch( String in_prefix , byte in_level ) {
        prefix = in_prefix;
        level  = in_level;
        // Printed only when bit 8 is set in the trace level, e.g. level 8 or 12.
        traceln( (byte)8 , "JSch object created" );
    }

    /**
     * Prints only when every bit of in_level is also set in the trace level, so level 0 prints
     * nothing.
     */
    public void traceln( byte in_level , String in_message ) {
        if ((this.level&in_level) == in_level) {
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }
}
