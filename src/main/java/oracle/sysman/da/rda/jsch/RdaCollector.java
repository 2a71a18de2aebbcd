package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * <p>Multi-command collector: a remote shell kept open between requests, so that the state
 * left by one command (folder, variables) holds for the next.</p>
 */
public class RdaCollector {

    /**
     * Echoed after each command on both outputs to find where its output ends.
     */
    private static final String MARK = "RdaCollector.end";

    private String       prefix    = "JSCH";
    private String       className = "RdaCollector";
    private byte         level     = 0;
    private ChannelExec  shell     = null;
    private InputStream  shellOut  = null;
    private InputStream  shellErr  = null;
    private OutputStream shellIn   = null;

    /**
     * Constructor.
     *
     * @param in_user     User name
     * @param in_password User password
     * @param in_prefix   Trace prefix
     * @param in_level    Trace level
     */
    public RdaCollector( String in_user , String in_password , String in_prefix , byte in_level ) {
        prefix = in_prefix;
        level  = in_level;
        traceln( (byte)2 , "Collector for " + in_user );
    }

    /**
     * (Re)start the collector shell on the session and run the header CMD in it when present.
     */
    public void login( Session in_session , PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable<?, ?> in_reqHeader ) throws Exception {
        if ((in_session == null) || (in_session.isConnected() == false)) {
            throw new Exception( "No connected session" );
        }
        // Any previous shell is ended first, so a new login never leaves two open.
        end();
        traceln( (byte)2 , "Start the collector shell" );
        shell = (ChannelExec)in_session.openChannel( "exec" );
        shell.setCommand( "/bin/sh" );
        // Streams are taken before connect so output arriving at once is not lost.
        shellOut = shell.getInputStream();
        shellErr = shell.getErrStream();
        shell.connect();
        shellIn = shell.getOutputStream();

        if (in_reqHeader.containsKey( "CMD" )) {
            collect( out_messageStream , in_sshStderr , in_reqHeader );
        }
    }

    /**
     * Run the header CMD in the collector shell and copy its output lines to the message stream.
     */
    public void collect( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable<?, ?> in_reqHeader ) throws Exception {
        if ((shell == null) || shell.isClosed()) {
            throw new Exception( "No collector shell" );
        }
        if (in_reqHeader.containsKey( "CMD" ) == false) {
            throw new Exception( "Missing command" );
        }
        String      command   = (String)in_reqHeader.get( "CMD" );
        // With an STA header the error output is still read up to the mark, but dropped.
        PrintStream errStream = in_reqHeader.containsKey( "STA" ) ? null : in_sshStderr;

        traceln( (byte)1 , "Command: " + command );
        // Example: "cd /tmp" sends "cd /tmp", then "echo RdaCollector.end; echo RdaCollector.end
        // >&2", each on its own line.
        shellIn.write( (command + "\necho " + MARK + "; echo " + MARK + " >&2\n").getBytes() );
        shellIn.flush();

        /*
         * Both outputs are read up to the end mark, the error output included so that
         * nothing from this command is left for the next one.
         */
        ByteArrayOutputStream outLine = new ByteArrayOutputStream();
        ByteArrayOutputStream errLine = new ByteArrayOutputStream();
        boolean outDone = false;
        boolean errDone = false;

        while( true ) {
            // Read before the copies, so output arriving just before the close is still drained
            // before failing.
            boolean closed = shell.isClosed();

            // Once a mark is seen its stream is no longer read, so output of a later command stays
            // for its own collect.
            outDone = outDone || copyLines( shellOut , outLine , out_messageStream );
            errDone = errDone || copyLines( shellErr , errLine , errStream );
            if (outDone && errDone) {
                break;
            }
            // Fails only when the shell closed with nothing left to read and a mark still missing.
            if (closed && (shellOut.available() == 0) && (shellErr.available() == 0)) {
                throw new Exception( "Collector shell ended" );
            }
            Thread.sleep( 10 );
        }
    }

    /**
     * Run the header CMD in a channel of its own and number its non-empty output lines.
     */
    public void choose( Session in_session , PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable<?, ?> in_reqHeader ) throws Exception {
        if (in_session == null) {
            throw new Exception( "No session" );
        }
        if (in_reqHeader.containsKey( "CMD" ) == false) {
            throw new Exception( "Missing command" );
        }
        traceln( (byte)2 , "Choose from: " + in_reqHeader.get( "CMD" ) );
        ChannelExec channel = (ChannelExec)in_session.openChannel( "exec" );

        channel.setCommand( (String)in_reqHeader.get( "CMD" ) );
        // Error output goes to in_sshStderr only without an STA header.
        if ((in_sshStderr != null) && (in_reqHeader.containsKey( "STA" ) == false)) {
            channel.setErrStream( in_sshStderr , true );
        }
        BufferedReader reader = new BufferedReader( new InputStreamReader( channel.getInputStream() ) );
        String         line;
        int            n = 0;

        channel.connect();
        while( (line = reader.readLine()) != null ) {
            // Empty lines are skipped and not numbered; example: "a", "", "b" give "1) a" and "2)
            // b".
            if (line.length() > 0) {
                out_messageStream.println( (++n) + ") " + line );
            }
        }
        channel.disconnect();
    }

    /**
     * End the collector shell.
     */
    public void end() {
        if (shell != null) {
            traceln( (byte)2 , "End the collector shell" );
            try {
                // Exit is asked first; a failed write is only traced, and the channel is still
                // disconnected.
                shellIn.write( "exit\n".getBytes() );
                shellIn.flush();
            } catch( Exception e ) {
                traceln( (byte)2 , "Cannot exit the shell: " + e.getMessage() );
            }
            shell.disconnect();
            shell = null;
        }
    }

    public void setLevel( byte in_level ) {
        level = in_level;
    }

    public void setPrefix( String in_prefix ) {
        prefix = in_prefix;
    }

    public void traceln( byte in_level , String in_message ) {
        if ((this.level&in_level) == in_level) {
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }

    /**
     * Copy the available complete lines up to the end mark; true once the mark was read.
     */
    private boolean copyLines( InputStream in_stream , ByteArrayOutputStream in_line , PrintStream out_stream ) throws IOException {
        // Reads only what is available and never blocks; a partial line stays in in_line for the
        // next call.
        while( in_stream.available() > 0 ) {
            int c = in_stream.read();

            if (c != '\n') {
                in_line.write( c );
                continue;
            }
            String  text = in_line.toString();
            // Matched at the end of the line, since output without a final newline puts the mark
            // on its last line; example: "abcRdaCollector.end" prints "abc".
            boolean end  = text.endsWith( MARK );

            in_line.reset();
            if (end == true) {
                text = text.substring( 0 , text.length() - MARK.length() );
            }
            // A null stream drops the lines while still reading up to the mark; an empty text
            // before the mark is not printed.
            if ((out_stream != null) && ((end == false) || (text.length() > 0))) {
                out_stream.println( text );
            }
            if (end == true) {
                return true;
            }
        }
        return false;
    }
}
