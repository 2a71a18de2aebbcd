package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.AgentConnector;
import com.jcraft.jsch.AgentProxyException;
import com.jcraft.jsch.Buffer;
import com.jcraft.jsch.SSHAgentConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * <p>Link to the SSH authentication agent: each query goes to the agent socket, which is
 * $SSH_AUTH_SOCK unless another one is set.</p>
 */
public class RdaAgent implements AgentConnector {

    private String      prefix    = "JSCH";
    private String      className = "RdaAgent";
    private byte        level     = 0;
    /**
     * Taken from the environment at construction; null when it is unset.
     */
    private String      socket    = System.getenv( "SSH_AUTH_SOCK" );
    private PrintStream trace     = null;

    /**
     * Constructor.
     *
     * @param in_prefix Trace prefix
     * @param in_level  Trace level
     */
    public RdaAgent( String in_prefix , byte in_level ) {
        prefix = in_prefix;
        level  = in_level;
        traceln( (byte)2 , "Agent socket: " + socket );
    }

    /**
     * Use the given agent socket.
     *
     * @param in_socket Socket path
     */
    public void setAgent( String in_socket ) {
        socket = in_socket;
        traceln( (byte)2 , "Agent socket: " + socket );
    }

    /**
     * Use the first of the given agent sockets that exists.
     *
     * @param in_sockets Candidate socket paths
     */
    public void setAgent( Vector<?> in_sockets ) {
        // Reset first, so when no candidate exists there is no socket, isAvailable is false and
        // query throws.
        socket = null;
        for ( Object candidate : in_sockets ) {
            // Candidates must be strings; any other non-null entry fails the cast.
            if ((candidate != null) && new File( (String)candidate ).exists()) {
                socket = (String)candidate;
                break;
            }
        }
        traceln( (byte)2 , "Agent socket: " + socket );
    }

    /**
     * Append a line for each query to a trace file.
     *
     * @param in_file Trace file name
     */
    public void setTrace( String in_file ) throws IOException {
        // A previous trace file is closed first; the new one is appended to and flushed on each
        // line.
        end();
        trace = new PrintStream( new FileOutputStream( in_file , true ) , true );
    }

    public String getName() {
        return "ssh-agent";
    }

    /**
     * @return true when the agent socket exists
     */
    public boolean isAvailable() {
        return (socket != null) && new File( socket ).exists();
    }

    /**
     * Send a request to the agent; the buffer then holds its answer.
     */
    public void query( Buffer in_buffer ) throws AgentProxyException {
        if (socket == null) {
            throw new AgentProxyException( "No authentication agent socket" );
        }
        int offset  = in_buffer.getOffSet();
        // Size of the request after its 4-byte length field; example: 9 bytes in the buffer give
        // 5.
        int request = in_buffer.getLength() - 4;

        // The type byte follows the length; it is read by position and the offset is restored, so
        // the connector still sends the whole request.
        in_buffer.setOffSet( offset + 4 );
        int type = in_buffer.getByte();
        in_buffer.setOffSet( offset );

        traceln( (byte)8 , "Agent request " + type );
        // A new connector for each query, so a socket changed by setAgent applies at once.
        new SSHAgentConnector( Paths.get( socket ) ).query( in_buffer );
        if (trace != null) {
            // Measured only after query, since the buffer then holds the answer.
            trace.println( "type=" + type + " request=" + request + " answer=" + answerSize( in_buffer ) );
        }
    }

    /**
     * Close the trace file.
     */
    public void end() {
        if (trace != null) {
            trace.close();
            trace = null;
        }
    }

    public void setLevel( byte in_level ) {
        level = in_level;
    }

    public void setPrefix( String in_prefix ) {
        prefix = in_prefix;
    }

    public void traceln( byte in_level , String in_message ) {
        // A level of 0 always prints, since the mask then matches any setting.
        if ((this.level&in_level) == in_level) {
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }

    /**
     * The connector does not tell the answer length, so it is measured on the answer: its type,
     * then the key and comment strings of an identity list or the signature string.
     */
    private int answerSize( Buffer in_buffer ) {
        int offset = in_buffer.getOffSet();
        int type   = in_buffer.getByte();
        int size   = 1;
        int count  = 0;

        // Type 12 carries a count, then a key string and a comment string for each identity;
        // example: 2 identities give 4 strings after the 4-byte count.
        if (type == 12) {
            count = 2 * in_buffer.getInt();
            size += 4;
        } else if (type == 14) {
            count = 1;
        }
        for ( int i = 0 ; i < count ; i++ ) {
            // Each string counts its 4-byte length plus its bytes.
            size += 4 + in_buffer.getString().length;
        }
        // Offset restored so the caller still reads the answer from its start.
        in_buffer.setOffSet( offset );
        return size;
    }
}
