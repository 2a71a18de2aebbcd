package oracle.sysman.da.rda.jsch;

import java.io.File;

/**
 * <p>Watches the lock file of the parent agent: run returns once that file no longer exists
 * or once a stop was requested.</p>
 */
public class RdaAgentMonitor implements Runnable {

    private String           prefix    = "JSCH";
    private String           className = "RdaAgentMonitor";
    private byte             level     = 0;
    private File             lockFile;
    private volatile boolean stop      = false;

    /**
     * Constructor.
     *
     * @param in_lockFile Lock file of the parent agent
     * @param in_level    Trace level
     */
    public RdaAgentMonitor( String in_lockFile , byte in_level ) {
        lockFile = new File( in_lockFile );
        level    = in_level;
    }

    /**
     * Constructor without trace.
     *
     * @param in_lockFile Lock file of the parent agent
     */
    public RdaAgentMonitor( String in_lockFile ) {
        this( in_lockFile , (byte)0 );
    }

    public void run() {
        try {
            // Stop is checked before the file; a lock file missing at the start ends the watch at
            // once.
            while( (stop == false) && lockFile.exists() ) {
                // A stop or a removed lock file is seen within about 100 ms.
                Thread.sleep( 100 );
            }
        } catch( InterruptedException e ) {
            // An interrupt ends the watch like a stop; the interrupt status is not set again.
            traceln( (byte)2 , "Monitoring interrupted" );
        }
        // Tells whether the watch ended by stop or by removal of the lock file.
        traceln( (byte)2 , "End of monitoring, lock file present: " + lockFile.exists() );
    }

    /**
     * Stop the monitoring.
     */
    public void endTransfer() {
        stop = true;
    }

    public void traceln( byte in_level , String in_message ) {
        if ((this.level&in_level) == in_level) {
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }
}
