package da;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Message processing of an agent output: each line the agent writes is one response
 * message, appended to a file and flushed at once. It polls the stream so that a stop request
 * is never stuck in a blocking read.</p>
 */
public class a implements Runnable {

    /**
     * Exception that ended the processing, else null
     */
    public volatile Exception a         = null;

    /**
     * Trace fields; a message prints only when all its level bits are set in level.
     */
    private String            prefix    = "JSCH";
    private String            className = "a";
    private byte              level     = 0;
    private InputStream       input;
    private OutputStream      output;
    /**
     * Start of the elapsed time shown in traces; reset by c().
     */
    private volatile long     stamp     = System.currentTimeMillis();
    private volatile boolean  stop      = false;

    /**
     * Constructor.
     *
     * @param in_stream Agent output
     * @param in_name   File receiving the response messages
     */
    public a( InputStream in_stream , String in_name ) throws IOException {
        input  = in_stream;
        output = new FileOutputStream( in_name , true );
    }

    public void run() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();

        try {
            while( true ) {
                // Stop is read before available(), so data that arrived before the stop request is
                // still copied in this pass.
                boolean last  = stop;
                int     count = input.available();

                if (count > 0) {
                    byte[] buffer = new byte[count];

                    count = input.read( buffer );
                    for ( int i = 0 ; i < count ; i++ ) {
                        message.write( buffer[i] );
                        // Each newline closes one message, and the newline is written with it.
                        if (buffer[i] == '\n') {
                            write( message );
                        }
                    }
                } else if (last == true) {
                    // A last line without a newline is still written at stop.
                    if (message.size() > 0) {
                        write( message );
                    }
                    break;
                } else {
                    Thread.sleep( 25 );
                }
            }
        } catch( Exception e ) {
            a = e;
        }
        // The file is closed on every exit; a close failure replaces any earlier exception in a.
        try {
            output.close();
        } catch( IOException e ) {
            a = e;
        }
    }

    /**
     * Set the trace level.
     */
    public void a( byte in_level ) {
        level = in_level;
    }

    /**
     * Set the trace prefix.
     */
    public void a( String in_prefix ) {
        prefix = in_prefix;
    }

    /**
     * Stop after what is available.
     */
    public void a() {
        stop = true;
    }

    /**
     * Stamp the time when the last request was forwarded.
     */
    public void c() {
        stamp = System.currentTimeMillis();
    }

    public void traceln( byte in_level , String in_message ) {
        // A level of 0 always prints, since the mask then matches any setting.
        if ((this.level&in_level) == in_level) {
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }

    private void write( ByteArrayOutputStream in_message ) throws IOException {
        output.write( in_message.toByteArray() );
        output.flush();
        // Example: stamp at 1000 and now at 1250 traces "250 ms: " and the message. This runs
        // before the reset, which empties the message.
        traceln( (byte)2 , (System.currentTimeMillis() - stamp) + " ms: " + in_message.toString().trim() );
        in_message.reset();
    }
}
