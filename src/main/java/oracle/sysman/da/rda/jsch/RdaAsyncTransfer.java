package oracle.sysman.da.rda.jsch;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * <p>Copies what arrives on a stream to the standard output or error. It polls the stream so
 * that a stop request is never stuck in a blocking read.</p>
 */
public class RdaAsyncTransfer implements Runnable {

    /**
     * Exception that ended the copy, else null
     */
    public volatile Exception err  = null;

    private InputStream       input;
    private PrintStream       output;
    private volatile boolean  stop = false;

    /**
     * Constructor.
     *
     * @param in_stream Stream to copy
     * @param in_stderr true to copy to System.err, false to System.out
     */
    public RdaAsyncTransfer( InputStream in_stream , boolean in_stderr ) {
        input  = in_stream;
        output = (in_stderr == true) ? System.err : System.out;
    }

    public void run() {
        byte[] buffer = new byte[8192];

        try {
            while( true ) {
                // Stop is read before available(), so data that arrived before the stop request is
                // still copied.
                boolean last  = stop;
                int     count = input.available();

                if (count > 0) {
                    // Limited to the 8192-byte buffer; a larger backlog is copied over several
                    // passes.
                    count = input.read( buffer , 0 , (count < buffer.length) ? count : buffer.length );
                    output.write( buffer , 0 , count );
                    // Flushed per chunk so the output shows as it arrives.
                    output.flush();
                } else if (last == true) {
                    // Ends only when stop was set and nothing was left to copy.
                    return;
                } else {
                    Thread.sleep( 25 );
                }
            }
        } catch( Exception e ) {
            // Any failure ends the copy; the caller finds it in err.
            err = e;
        }
    }

    /**
     * Copy what is still available, then end.
     */
    public void endTransfer() {
        stop = true;
    }
}
