/*
 * Serves the request types of an SSH bridge built on JSch. Each doXxx method reads a Hashtable
 * request header and then does one of these: runs a remote command, copies files over SFTP,
 * forwards standard input to a local process or a remote agent, or hands work to an RdaCollector.
 * A single Session is cached in the session field; getSession reuses it until the user, the host,
 * the connection state or a NEW key calls for a fresh one, which createSession builds. DEFAULT
 * requests set the instance defaults that later requests fall back to. When the header holds STA
 * and a stderr stream is given, handlers print an Exit: or Error: status line there; without it,
 * most return true on an exception they did not report. LOCAL and SHADOW close the caller streams,
 * pump System.in until a stop condition, and once handed over end by throwing an IOException.
 */
package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import da.a;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>This class implements an SSH communication interface based on the JSch code. </p>
 */

public class RdaInstance {

    /*
     * Class members
     */  
    private RdaAgent      agent     = null;
    /**
     * Holds the RdaCollector started by getSession when its flag is true. CLOSE, LOGOUT, end and
     * any session replacement end it and set it back to null, and CHOOSE, COLLECT and LOGIN report
     * a missing collector while it is null.
     */
    private RdaCollector  collector = null;
    /**
     * Cached SSH session shared by all requests. getSession replaces it when the target changes
     * and sets it to null after a failed connect, so the next request builds a new one.
     */
    private Session       session   = null;
    /**
     * Message of the last failed connect, echoed by EXEC, GET, PUT, SHADOW, OPEN and TEST when
     * getSession returns null.
     */
    private String        lastError = null;
    /**
     * True only after session.connect succeeded. createSession resets it in its finally block, so
     * getSession connects each newly built session exactly once.
     */
    private boolean       connected = false;
    /**
     * Set when the JSch class has no declared VERSION field; createSession then builds sessions
     * through RdaJsch and attaches the identity cache without reflection.
     */
    private boolean       oldJsch   = false;
    private String        prefix    = "JSCH";
    private String        className = "RdaInstance";
    /**
     * Trace bit mask tested by traceln: a message of level L prints only when all bits of L are
     * set here. For example, level 3 prints levels 1 and 2, but level 2 alone hides level 1. Bit 1
     * also traces EXEC input and output lines, and a negative value (bit 7 set) routes the JSch
     * log into the trace.
     */
    private byte          level     = 0;
    /**
     * Default target host; DEFAULT changes it through HST, and an HST key in a request overrides
     * it for that call only.
     */
    private String        host      = "localhost";
    /**
     * Port used for every session; unlike host and user, no request header overrides it, only a
     * DEFAULT request with PRT.
     */
    private int           port      = 22;
    /**
     * Default passphrase and password, set by DEFAULT through PPH and PWD; an empty value means
     * getSession leaves that credential out of RdaUser.
     */
    private String        passphrase= "";
    private String        password  = "";
    /**
     * Remote command used by EXEC and SHADOW when the header has no CMD key; DEFAULT changes it
     * through CMD.
     */
    private String        command   = "/bin/sh";
    /**
     * Starts as the local account name taken from the user.name system property.
     */
    private String        user      = System.getProperty("user.name");
    
    /*
     * Public class members
     */

    /**
     * Default constructor that initializes the class without an authentication agent.
     */
    public RdaInstance() {
    }

    /**
     * Constructor that will initialize the class with or without an authentication agent.
     *
     * @param in_agentFlag true to use an authentication agent
     */
    public RdaInstance( boolean in_agentFlag ) {
        // The agent receives the current prefix and level, which are still the field defaults here
        // because no setter can have run yet.
        if (in_agentFlag == true) {
            traceln( (byte)2 , "Authentication agent in use" );
            agent = new RdaAgent( prefix , level );
        }
    }
    
    /**
     * Initialize a session.
     *  
     * @param   in_user User name
     * @param   in_host Host name
     * @param   in_port Port number
     * @return  The session
     */
    public Session createSession(String in_user, String in_host, int in_port ) {
        // Builds an unconnected session. Both a stock JSch and an RdaJsch are created up front;
        // the VERSION probe picks one, and the agent's identity cache is attached only when an
        // agent exists.
        JSch       jsch = null;
        Session    session = null;
        
        try {
            /**
             * Let's initialize the session.
             */
            JSch     origJsch = new JSch();
            RdaJsch  rdaJsch  = new RdaJsch( prefix , level );

            traceln( (byte)2 , "Create a new JSCH session" );
            /*
             * We have to determine whether the default Jsch object is used (newer version)
             * or the RDA Jsch version must be assumed (older version)
             */
            traceln( (byte)2 , "Check the Jsch version" );
            // getDeclaredField throws NoSuchFieldException when VERSION is absent. That exception,
            // caught below, is what selects RdaJsch and sets oldJsch.
            try {
                if (origJsch.getClass().getDeclaredField( "VERSION" ) != null) {
                    jsch = origJsch;
                }
            } catch( java.lang.Exception e ) {
                traceln( (byte)2 , "No VERSION detected => assuming pre 0.1.46" );
                jsch = rdaJsch;
                oldJsch = true;
            }
            /*
             * Provide log redirection if needed
             */
	        if ((level & ~0x7f) == -128) {
	            // The mask keeps only the sign-extended high bits of the byte level, so the test
	            // holds exactly when level is negative. For TRC 130, level is (byte)130 = -126,
	            // and 0xFFFFFF82 & 0xFFFFFF80 gives -128, so the logger is installed. For level 3
	            // the result is 0. setLogger is static, so it affects every JSch instance in the
	            // JVM.
	            JSch.setLogger( log );
	        }

            // Without an agent, the chosen JSch builds the session directly and no identity cache
            // is attached.
            if (agent == null) {
                traceln( (byte)2 , "Create a session (no authentication agent)" );
	            session = jsch.getSession( in_user , in_host , in_port );
            } else {

	            // RdaJsch declares setIdentityRepository itself, so the old path casts and calls
	            // it without reflection.
	            if (oldJsch == true) {
	                traceln( (byte)2 , "Create a session (old JSCH version)" );
	                RdaIdentityCache cache = new RdaIdentityCache( agent );

	                ((RdaJsch)jsch).setIdentityRepository( cache );
	    	        session = jsch.getSession( in_user , in_host , in_port );
	            } else {
	                try {
		                traceln( (byte)2 , "Create a session (dynamic approach)" );
		                RdaIdentityCache cache = new RdaIdentityCache( agent );
	                    // The stock JSch class is searched by reflection for methods named
	                    // setIdentityRepository, and every match is invoked with the cache. When
	                    // none is found, the session is built without a cache.
	                    Method[] methods = jsch.getClass().getDeclaredMethods();

	                    for ( int i=0; i < methods.length; i++ ) {
	                        if (methods[i].getName().compareTo( "setIdentityRepository" ) == 0) {
	                            traceln( (byte)8 , "Setter found, dynamic invoke ...." );

	                            Object[] arguments = new Object[1];
	                            arguments[0] = cache;

	                            // A failing invoke, such as one given an argument type the method
	                            // does not accept, jumps to the catch below, and the session is
	                            // then built on RdaJsch instead.
	                            methods[i].invoke( jsch , arguments );
	                        }
	                    }
            	        session = jsch.getSession( in_user , in_host , in_port );
	                } catch( java.lang.Exception e ) {
		                traceln( (byte)2 , "Create a session (static approach)" );
		                RdaIdentityCache cache = new RdaIdentityCache( agent );

	                    // Static fallback: the stock JSch is dropped, and RdaJsch with a fresh
	                    // cache builds the session.
	                    jsch = rdaJsch;
	                    ((RdaJsch)jsch).setIdentityRepository( cache );
	        	        session = jsch.getSession( in_user , in_host , in_port );
	                }
	            }
            }
        } catch( JSchException e ) {
            // A JSchException from getSession ends the agent and terminates the whole JVM with
            // status 1, so callers never get a return value in that case.
            traceln( (byte)2 , "JSCH exception when establishing session: " + e.getMessage() );
            if (agent != null) {
            	agent.end();
            }
            System.exit(1);
        } catch( java.lang.Exception e ) {
            // Any other exception is only traced, and the method returns whatever session was
            // built so far, possibly null.
            traceln( (byte)2 , "Exception when establishing session: " + e.getMessage() );
        } finally {
            // Runs on every path, so the caller, getSession, always treats the returned session as
            // still to be connected.
            connected = false;
        }
        return session;
    }

    /**
     * Return a session (or null) following the parameters set
     * as a request header:
     *   - HST host name
     *   - USR user name
     *   - PWD user password
     *   - PPH passphrase
     * @param in_reqHeader request header
     * 
     * @return  The session
     */
    public Session getSession( Hashtable in_reqHeader ) {
    	// Plain requests reuse or rebuild the session but never start a collector.
    	return getSession( in_reqHeader , false );
    }

    /**
     * Return a session (or null) following the parameters set
     * as a request header:
     *   - HST host name
     *   - USR user name
     *   - PWD user password
     *   - PPH passphrase
     *   - NEW request to close the existing connection
     * @param in_reqHeader request header
     * @param in_mcFlag    true to start a new collector
     * 
     * @return  The session
     */
    public Session getSession( Hashtable in_reqHeader , boolean in_mcFlag ) {
    	/*
    	 * Get the needed parameters
    	 */
        String  host       = (in_reqHeader.containsKey( "HST" )) ? (String)in_reqHeader.get( "HST" ) : this.host;
        // These locals shadow the fields of the same names, so header values apply to this call
        // only and leave the defaults untouched; the port always comes from the field.
        String  passphrase = (in_reqHeader.containsKey( "PPH" )) ? (String)in_reqHeader.get( "PPH" ) : this.passphrase;
        String  password   = (in_reqHeader.containsKey( "PWD" )) ? (String)in_reqHeader.get( "PWD" ) : this.password;
        String  user       = (in_reqHeader.containsKey( "USR" )) ? (String)in_reqHeader.get( "USR" ) : this.user;

        // Only the presence of NEW counts; its value is ignored.
        boolean newConn = in_reqHeader.containsKey( "NEW" );
        
        traceln( (byte)2 , " - Host: " + host );
        traceln( (byte)2 , " - Port: " + port );
        traceln( (byte)2 , " - User: " + user );
        // Credentials are traced only as *** and only when non-empty.
        if (password.length() > 0) {
            traceln( (byte)2 , " - Password: " + "***" );
        }
        if (passphrase.length() > 0) {
            traceln( (byte)2 , " - Passphrase: " + "***" );
        }
        if (newConn == true) {
            traceln( (byte)2 , " - New connection" );
        }

        /*
         * Let's take the right choice
         */
        if (session == null) {
            // First use: build a session for the resolved user and host.
            session = createSession( user , host , port );
        } else if ((newConn == true)
               || !user.equals(session.getUserName())
               || !host.equals(session.getHost())
               || !session.isConnected()
               ) {
            /*
             * We must cleanup the previous SSH information
             */
        	if (collector != null) {
        		// A NEW key, a different user or host, or a dropped connection forces a rebuild.
        		// The collector bound to the old session is ended first. Example: with a session
        		// for alice@h1, a request with USR=bob rebuilds for bob@h1.
        		collector.end();
        		collector = null;
        	}
            // disconnect is skipped when this instance never connected the session.
            if (connected == true) {
                session.disconnect();
            }
            connected = false;
            session = createSession( user , host , port );            
        }

        // Runs for a session that createSession just built; a reused session that is already
        // connected skips straight to the collector step.
        if (connected == false) {
            try {

                   /*
                    * Let's initialize with the right user information
                    */
                    traceln( (byte)2 , "Set the user information and connect" );
                    // Each credential is set only when non-empty, so an empty password or
                    // passphrase is never offered during authentication.
                    RdaUser ui = new RdaUser();

                    if (password.length() > 0) {
                        ui.setPassword( password );
                    }
                    if (passphrase.length() > 0) {
                        ui.setPassphrase( passphrase );
                    }
                    session.setUserInfo( ui );

                	// The JSch timeout is in milliseconds, so the attempt gives up after 30
                	// seconds.
                	session.connect( 30000 );   // making a connection with timeout.
                	connected = true;
            } catch ( Exception e ) {
                // On failure the message is kept for the caller and the session field is cleared,
                // so the next request builds a new session rather than reusing the failed one.
                lastError = e.getMessage();
                session = null;
                traceln( (byte)2 , "Could not open ssh channel:" + lastError );
            }
        }
        // The collector is replaced whenever the flag is set, even if the connect above failed. It
        // is built with the resolved user and password and the current prefix and level.
        if (in_mcFlag == true) {
        	if (collector != null) {
        		collector.end();
        	}
        	collector = new RdaCollector( user , password , prefix , level );
        }
        
        return session;
    }

    /**
     * Public methods to treat requests
     */
    public boolean doChoose( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        // Status lines are written only when the header has STA and a stderr stream exists; every
        // handler below applies the same rule.
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a CHOOSE request" );
            if (collector == null) {
                traceln( (byte)2 , "Missing collector" );
                if (enabledStatus == true) {
                    in_sshStderr.println( "Error: Missing collector" );
                }
            } else {
	            // The collector works with the cached session field, not a session taken from this
	            // request.
	            collector.choose( session , out_messageStream , in_sshStderr , in_reqHeader );
	            if (enabledStatus == true) {
	                in_sshStderr.println( "Exit:0" );
	            }
            }
        } catch( Exception e ) {
            // With status on, the error is reported and false is returned. Without it, true tells
            // the caller that an exception went unreported.
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
                traceln( (byte)2 , "CHOOSE exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doClose( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        // Ending an absent collector is skipped, so CLOSE answers Exit:0 even when nothing was
        // open.
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a CLOSE request" );
            if (collector != null) {
            	collector.end();
            	collector = null;
            }
            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.getMessage() );
            } else {
                traceln( (byte)2 , "CLOSE exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doCollect( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a COLLECT request" );
            if (collector == null) {
                traceln( (byte)2 , "Missing collector" );
                if (enabledStatus == true) {
                    in_sshStderr.println( "Error: Missing collector" );
                }
            } else {
	            // Unlike CHOOSE and LOGIN, the collector is not given the session here.
	            collector.collect( out_messageStream , in_sshStderr , in_reqHeader );
	            if (enabledStatus == true) {
	                in_sshStderr.println( "Exit:0" );
	            }
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
                traceln( (byte)2 , "COLLECT exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doDefault( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));
        // instruction names the key being applied, so a failure reports which key broke.
        String  instruction   = null;
        Vector  startDirs     = new Vector();

        try {
            traceln( (byte)2 , "Treat a DEFAULT request" );
            // AGT and the RDA keys take effect only when an authentication agent exists; otherwise
            // they are ignored without error.
            instruction = "AGT";
            if (in_reqHeader.containsKey( instruction ) && (agent != null)) {
                agent.setTrace( (String)in_reqHeader.get( instruction ) );
            }
            instruction = "CMD";
            if (in_reqHeader.containsKey( instruction )) {
                command = (String)in_reqHeader.get( instruction );
            }
            instruction = "HST";
            if (in_reqHeader.containsKey( instruction )) {
                host = (String)in_reqHeader.get( instruction );
            }
            instruction = "PRE";
            if (in_reqHeader.containsKey( instruction )) {
                setPrefix( (String)in_reqHeader.get( instruction ) );
            }
            instruction = "PRT";
            if (in_reqHeader.containsKey( instruction )) {
                // A non-numeric PRT throws NumberFormatException. Keys applied before it keep
                // their new values and the later ones are skipped. Example: PRT=abc with STA
                // prints Error:PRT|java.lang.NumberFormatException followed by the parser message.
                port = new  Integer( (String)in_reqHeader.get( instruction ) );
            }
            instruction = "PPH";
            if (in_reqHeader.containsKey( instruction )) {
                passphrase = (String)in_reqHeader.get( instruction );
            }
            if (agent != null) {
                // RDA# holds a count N, and RDA1..RDAN are gathered in order into startDirs; this
                // form takes precedence over a single RDA key. Example: RDA#=2, RDA1=/x and
                // RDA2=/y pass the list [/x, /y] to the agent.
                instruction = "RDA#";
                if (in_reqHeader.containsKey( instruction )) {
                    int N = new Integer((String)in_reqHeader.get( instruction ));

                    for ( int n = 1 ; n <= N ; n++ ) {
                        try {
                            String alias = (String)in_reqHeader.get( "RDA" + n );
                            startDirs.add(alias);
                        } catch( java.lang.Exception e ) {
                            // The wrapped message names the failing index, for example Cannot set
                            // RDA2.
                            throw new java.lang.Exception( "Cannot set RDA" + n );
                        }
                    }
                    agent.setAgent( startDirs );
                } else {                	
                    instruction = "RDA";
                    if (in_reqHeader.containsKey( instruction )) {
                        agent.setAgent( (String)in_reqHeader.get( instruction ) );
                    }
                }
            }
            instruction = "PWD";
            if (in_reqHeader.containsKey( instruction )) {
                password = (String)in_reqHeader.get( instruction );
            }
            instruction = "TRC";
            if (in_reqHeader.containsKey( instruction )) {
                // The value is parsed as an int and narrowed to a byte, so 130 becomes -126.
                // setLevel then passes the new level on to the agent and collector.
                setLevel( (byte)(new Integer((String)in_reqHeader.get( instruction ))).intValue() );
            }
            instruction = "USR";
            if (in_reqHeader.containsKey( instruction )) {
                user = (String)in_reqHeader.get( instruction );
            }

            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            // instruction is assigned before any header key is read, so this branch covers only a
            // failure of the first trace call. Every other error is reported per key, and the
            // method still returns false.
            if (instruction == null) {
                traceln( (byte)2 , "DEFAULT exception: " + e.toString() );
                return true;
            }
            traceln( (byte)2 , "Error when treating " + instruction + ":\n " + e.toString() );
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + instruction + "|" + e.toString() );
            }
       }
        return false;
    }

    public boolean doExec( PrintStream out_messageStream , PrintStream in_sshStderr , String in_sshStdin , Hashtable in_reqHeader ) {
        // Bit 1 of level turns on tracing of the command, its input and each output line.
        boolean enabledTrace  = ((level&1) == 1);
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat an EXEC request" );
            /*
             * Get or restore the SSH session
             */
            Session  session = getSession(in_reqHeader);

            // A failed connect is reported and counts as handled, so false is returned.
            if (session == null) {
            	traceln( (byte)2 , "Connection error: " + lastError );
                if (enabledStatus == true) {
                	in_sshStderr.println( "Error: " + lastError );
                }
            	return false;
            }

            /*
             * Let's prepare and start the channel
             */
            String command = null; 

            // A CMD key runs that command for this request only, without changing the default.
            if (in_reqHeader.containsKey("CMD")) {
                command = (String)in_reqHeader.get( "CMD" );
            } else {
                command = this.command;
            }

            /*
             * Let's now initialize and start the process
             */
            if (enabledTrace == true) {
                traceln( (byte)1 , prefix + "< Command: " + command + "\n" + prefix + "< Input:\n" + in_sshStdin );
            }

            traceln( (byte)2 , "Create the channel" );
            // Each EXEC opens its own exec channel on the shared session and disconnects only that
            // channel at the end, leaving the session open for the next request.
            ChannelExec  channel = (ChannelExec)session.openChannel( "exec" );

            channel.setCommand( command );

            // With status reporting on, the remote error output is not routed to in_sshStderr, so
            // that stream carries only the Exit: or Error: line. The channel leaves it open.
            if (in_sshStderr != null) {
                if (enabledStatus != true) {
                    channel.setErrStream( in_sshStderr , true );
                }
            }
            // The output is attached before connect, so that nothing the command writes is lost.
            BufferedReader sshStdout = new BufferedReader( new InputStreamReader( channel.getInputStream() ) );
            channel.connect();
            /*
             * Let's send the input ...
             */
            traceln( (byte)2 , "Send the command input" );
            OutputStream sshStdin = channel.getOutputStream();
            // The whole input is sent at once, encoded with the platform default charset. Closing
            // the stream afterwards sends EOF, so a command that reads its input to the end can
            // finish.
            if (in_sshStdin.length() > 0) {
            	sshStdin.write( in_sshStdin.getBytes() );
            	sshStdin.flush();
            }
            sshStdin.close();

            /*
             * ... and build the response
             */
            traceln( (byte)2 , "Read command results" );
            String line;

            // Reads until the remote side closes its output. Each line goes to the message stream
            // and, with trace bit 1, is echoed after the prefix and >.
            while( (line = sshStdout.readLine()) != null ) {
                out_messageStream.println( line );

                if (enabledTrace == true) {
                    traceln( (byte)1 , prefix + "> " + line );
                }
            }
            /*
             * Let's tell that everything is fine and terminate
             */
            traceln( (byte)2 , "Report the execution status" );
            // JSch reports -1 from getExitStatus until the exit status arrives, so a short pause
            // after EOF gives it time to come in before it is printed.
            Thread.sleep(250);
            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:" + channel.getExitStatus()  );
            }
            /*
             * Let's disconnect the ssh channel
             */
            traceln( (byte)2 , "Disconnect the channel" );
            channel.disconnect();

            /*
             * We can now leave
             */
            traceln( (byte)2 , "Terminate the EXEC request" );
        } catch( Exception e ) {
            traceln( (byte)2 , "EXEC exception: " + e.toString() );
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            }
            // Unlike most handlers, EXEC returns true on any exception, whether or not it was
            // reported.
            return true;
        }
        return false;
    }

    public boolean doGet( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));
        ChannelSftp channel = null;

        try {
            // FLG only matters for the PAT listing; without PAT, DIR is always copied with all its
            // subdirectories.
            boolean recursive = in_reqHeader.containsKey( "FLG" );
            traceln( (byte)2 , "Treat a GET request" );
            String localDir;

            /*
             * We have first a default validation of the request
             */
            if ( ! in_reqHeader.containsKey( "DST" )) {
                // Without DST there is nowhere to write, so the request ends at once with no
                // status line.
                return false;
            }
            localDir = (String)in_reqHeader.get("DST");

            /*
             * Let's open an SSH session
             */
            Session  session = getSession(in_reqHeader);

            if (session == null) {
            	traceln( (byte)2 , "Connection error: " + lastError );
                if (enabledStatus == true) {
                	in_sshStderr.println( "Error: " + lastError );
                }
            	return false;
            }

            /*
             * The session is OK. Let's prepare and start the channel
             */
            traceln( (byte)2 , "Create the channel" );
            // GET opens one SFTP channel per request on the shared session.
            channel = (ChannelSftp)session.openChannel( "sftp" );

            channel.connect();

            if (in_reqHeader.containsKey( "FIL" )) {
                // FIL wins over DIR when both are present. With neither key, the channel is opened
                // and closed and Exit:0 is still reported.
                getFile( channel , localDir , (String)in_reqHeader.get("FIL") );
            } else if (in_reqHeader.containsKey( "DIR" )) {
            	String remoteDir = (String)in_reqHeader.get("DIR");
                /*
                 * If one has a RDA pattern, then we must resolve first this pattern
                 * what issue the following steps:
                 *   - Create  the local directory if it does not exist
                 *   - Call GET on the ls status
                 * Else, the GET is performed without validation
                 */
                if (in_reqHeader.containsKey( "PAT" )) {
                    // Only the last level of DST is created. A missing parent makes mkdir fail,
                    // which raises the SftpException below.
                    File target = new File(localDir);

                    /*
                     * Do we have to create the directory ?
                     */
                    if (((!target.exists()) && !target.mkdir()) || !target.isDirectory()) {
                        throw new SftpException( 1 , "Missing or invalid directory " + localDir );
                    }
                    String wildcard = remoteDir+"/"+in_reqHeader.get("PAT");

                    traceln( (byte)2 , "Get files matching " + wildcard );
                    @SuppressWarnings("unchecked")
                    Vector<com.jcraft.jsch.ChannelSftp.LsEntry> files = channel.ls( wildcard );

                    for ( int i=0 ; i<files.size() ; i++ ) {
                        ChannelSftp.LsEntry fs = files.get(i);
                        SftpATTRS attrs = fs.getAttrs();
                        String fileName = fs.getFilename();
                        if (attrs.isDir() == false) {
                        	getFile( channel , localDir , remoteDir+"/"+fileName );
                        } else {
                            // Subdirectories matched by the pattern are copied into DST/name only
                            // when FLG is present.
                            if (".".equals(fileName) || "..".equals(fileName) || (recursive == false)) {
                                traceln( (byte)2 , "Skipping directory: " + remoteDir + "/" + fileName );
                            } else {
                                getDirectory( channel , localDir + "/" + fileName , remoteDir+"/"+fileName );
                            }
                        }
                    }
                } else {
                	// Without a pattern, the whole DIR tree is mirrored into DST.
                	getDirectory( channel , localDir , remoteDir );
                }
            }
            /*
             * Let's disconnect the ssh channel
             */
            traceln( (byte)2 , "Disconnect the channel" );
            channel.disconnect();

            /*
             * We can now leave
             */
            traceln( (byte)2 , "Terminate the GET request" );
            traceln( (byte)2 , "Transfer complete" );

            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            // The channel may already be open when a transfer fails, so it is disconnected here
            // too.
            if (channel != null) {
                channel.disconnect();
            }
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
                traceln( (byte)2 , "GET exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    /**
     * Run a local command and route the standard input to it, following
     * the parameters set as a request header:
     *   - CMD# number of command elements, CMD1..CMDn the elements
     *   - LCK lock file (parent name)
     *   - MSG name used for the message processing
     * 
     * @return  true on an unreported exception
     */
    public boolean doLocal( PrintStream out_messageStream , FileOutputStream out_messageBuffer , PrintStream in_sshStderr , FileOutputStream workStderr , Hashtable in_reqHeader , File traceFile , String traceFilename ) throws IOException {
    	InputStream     input           = null;
    	OutputStream    output          = null;
    	InputStream     error           = null;
    	a               output_flow     = null;
    	Thread          output_thread   = null;
    	RdaAsyncTransfer   output_flow_async_err = null;
    	Thread          output_flow_async_err_thread   = null;
    	RdaAsyncTransfer   output_flow_async = null;
        Thread          output_flow_async_thread   = null;
    	Process         process         = null;
        // System.in carries the data forwarded to the child process after the handover.
        DataInputStream rdaStdin        = new DataInputStream( System.in );
        // LCK names a lock file watched by an RdaAgentMonitor; the loop stops once that monitor
        // thread ends.
        boolean         rdaStdinStatus  = in_reqHeader.containsKey( "LCK" );
        // endProcess stays true until the caller streams are handed over. After that, the method
        // finishes by throwing IOException(Local ended) instead of returning.
        boolean         endProcess      = true;
        boolean         enabledStatus   = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a LOCAL request" );

            /*
             * Build the command from CMD# and the CMD1..CMDn elements.
             */
            String  nameATC = "CMD#";
            int     NATC;

            if (in_reqHeader.containsKey( nameATC ) == false) {
                traceln( (byte)2 , "Missing command" );
                throw new Exception( "Missing command" );
            }
            // CMD# gives the element count, and CMD1..CMDn fill the array in order. Example:
            // CMD#=3, CMD1=/bin/sh, CMD2=-c and CMD3=ls run [/bin/sh, -c, ls].
            NATC = new Integer((String)in_reqHeader.get( nameATC ));
            String[] command = new String[NATC];
            try {
                for ( int n=NATC ; n > 0 ; n-- ) {
                	command[n-1] = (String)in_reqHeader.get( "CMD" + n );
                }
            } catch( java.lang.Exception e ) {
                throw new java.lang.Exception( "Cannot set the command" );
            }

            /*
             * Let's now initialize and start the process
             */
            try {
                System.out.println( "Starting local command" );
                // Null environment and directory arguments make the child inherit those of this
                // JVM.
                process = Runtime.getRuntime().exec( command , null , null );

                output = process.getOutputStream();
                input  = process.getInputStream();
                error  = process.getErrorStream();
            } catch( java.lang.Exception e ) {
            	// A process that started but whose streams could not be obtained is destroyed
            	// before the error is raised.
            	if (process != null) {
            		process.destroy();
            	}
            	e.printStackTrace();
                traceln( (byte)2 , "Cannot communicate with the local agent" );
                throw new RdaAgentException(e.getMessage());
            }
            /*
             * Stop trigger file
             */
            File localRdaStopTrigger = new File( traceFilename + ".sig" );
            /*
             * We can enter the IN/OUT stream treatment, taking in caution whether we must
             * return response messages or not
             */
            if (in_reqHeader.containsKey( "MSG" )) {
            	// With MSG, standard output is read by the flow object on a daemon thread and
            	// standard error by an RdaAsyncTransfer. Without MSG, both streams go through
            	// RdaAsyncTransfer objects.
            	String name = (String)in_reqHeader.get( "MSG" );

                traceln( (byte)2 , "Local active (message processing)" );

                traceln( (byte)2 , "Start output flow treatment" );
                /*
                 * OK, we have to create and initiate the a object.
                 */
                output_flow = new a( input , name );
                output_flow.a( level );
                output_flow.a( prefix );

                /*
                 * Let's create and start the dedicated thread
                 */
                output_thread = new Thread( output_flow );
                // As a daemon thread, it cannot keep the JVM alive on its own.
                output_thread.setDaemon( true );
                output_thread.start();

                /*
                 * Let's move the error flow to a parallel thread
                 */
                traceln( (byte)2 , "Start error flow treatment" );
                output_flow_async_err = new RdaAsyncTransfer( error , false );
                output_flow_async_err_thread = new Thread( output_flow_async_err );
                output_flow_async_err_thread.start();

                /*
                 * Let's run a parent monitoring thread
                 */
                RdaAgentMonitor parentMonitor = null;
                Thread parentMonitorThread = null;
                // Without LCK no monitor runs and parentMonitorThread stays null; the loop checks
                // rdaStdinStatus before using it.
                if (rdaStdinStatus == true) {
                    traceln( (byte)2 , "Start parent agent monitoring" );
                	parentMonitor = new RdaAgentMonitor( (String)in_reqHeader.get( "LCK" ) , level );
                    parentMonitorThread = new Thread( parentMonitor );
                    parentMonitorThread.start();
                }
                /*
                 * We close the main SSH duct
                 */
                if (enabledStatus == true) {
                    // From here on the caller is told the request succeeded and its streams are
                    // closed, so later errors can no longer be reported to it.
                    in_sshStderr.println( "Exit:0" );
                }
                out_messageStream.close();
                out_messageBuffer.close();

                // The work file changes from a tmp to a txt suffix; for example, /w/req.tmp
                // becomes /w/req.txt. A name without that ending is left as it is, and a failed
                // rename is only noted on stderr.
                String messageTraceFile = traceFilename.replaceAll("tmp$", "txt");
                if (!traceFile.renameTo(new File(messageTraceFile))) {
                	System.err.println( "Cannot rename the work file" );
                }
                if (in_sshStderr != null) {
                	in_sshStderr.close();
                }
                if (workStderr != null) {
                	workStderr.close();
                }
                // Both flags change here, so a later exception is neither printed to the closed
                // stream nor returned; it falls through to the IOException thrown at the end.
                enabledStatus = false;
                endProcess = false;

                /*
                 * We enter the main treatment loop.   
                 */
                traceln( (byte)2 , "Start input flow" );

                /*
                 * Let's transfer input to the agent ...
                 */
                int    IN_BUFFER_LENGTH = 32678;
                byte[] inputBuffer      = new byte[IN_BUFFER_LENGTH];

                // available() keeps the loop from blocking on input. On every pass it also checks
                // the stop file (traceFilename plus .sig), the parent monitor, the child process
                // and both transfer objects, then sleeps 250 ms.
                while( true ) {
                    int reads = rdaStdin.available();
                    
                    if (reads > 0) {
                        // Reads at most the available count, capped at the buffer length.
                        reads = rdaStdin.read( inputBuffer , 0 , (reads<inputBuffer.length)?reads:inputBuffer.length );
                        if (reads > 0) {
                            /*
                             * Let's get the system time-stamp
                             */
                            output_flow.c();

                            /*
                             * Let's resize the input array and route it to the agent
                             */
                            byte[] message = new byte[reads];
                            // Only the bytes actually read are copied, so the process receives
                            // exactly that chunk.
                            System.arraycopy( inputBuffer , 0 , message , 0 , reads );
                               			
                        	output.write( message );
                        	output.flush();
                        }
                    }
                    /*
                     * Has the input stream been terminated ?
                     */
                    if (reads < 0) {
                        break;
                    }
                    /*
                     * Treat the stop trigger
                     */
                    if (localRdaStopTrigger.exists()) {
                        traceln( (byte)2 , "Local exiting (signaling)" );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /*
                     * We treat here the case where the parent agent is stopped
                     */
                    if (rdaStdinStatus == true) {
                    	if (parentMonitorThread.isAlive() == false) {
                            traceln( (byte)2 , "Parent agent exited" );
                            /*
                             * We request a stop of all async transfers
                             */
                            stopOutputFlows( output_flow , output_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                            break;
                    	}
                    }
                    /*
                     * We treat here the case where the local process does not exist anymore
                     */
                    if (hasExited(process))  {
                        traceln( (byte)2 , "Child agent exited" );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /*
                     * Are there errors coming from the response flow ?
                     */
                    if (output_flow.a != null) {
                        traceln( (byte)2 , "Output transfer exception: " + output_flow.a.getMessage() );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /* 
                     * Are there errors coming from the direct error flow ?
                     */
                    if (output_flow_async_err.err != null) {
                        traceln( (byte)2 , "Error transfer exception: " + output_flow_async_err.err.getMessage() );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    Thread.sleep(250);
                }
            } else {
                traceln( (byte)2 , "Local active (bi-directional communication)" );

                // Without MSG, standard output and standard error each get their own
                // RdaAsyncTransfer, built with false and true respectively.
                output_flow_async = new RdaAsyncTransfer( input , false );
                output_flow_async_thread = new Thread( output_flow_async );
                output_flow_async_thread.start();

                output_flow_async_err = new RdaAsyncTransfer( error , true );
                output_flow_async_err_thread = new Thread( output_flow_async_err );
                output_flow_async_err_thread.start();

                /*
                 * Let's run a parent monitoring thread
                 */
                RdaAgentMonitor parentMonitor = null;
                Thread parentMonitorThread = null;
                if (rdaStdinStatus == true) {
                	// In this mode the monitor is built without the trace level.
                	parentMonitor = new RdaAgentMonitor( (String)in_reqHeader.get( "LCK" ) );
                    parentMonitorThread = new Thread( parentMonitor );
                    parentMonitorThread.start();
                }
                /*
                 * We close the main SSH duct
                 */
                if (enabledStatus == true) {
                    in_sshStderr.println( "Exit:0" );
                }
                out_messageStream.close();
                out_messageBuffer.close();
                String messageTraceFile = traceFilename.replaceAll("tmp$", "txt");
                if (!traceFile.renameTo(new File(messageTraceFile))) {
                	System.err.println( "Cannot rename the work file" );
                }
                if (in_sshStderr != null) {
                	in_sshStderr.close();
                }
                if (workStderr != null) {
                	workStderr.close();
                }
                enabledStatus = false;
                endProcess = false;
                /*
                 * We enter the main treatment loop.   
                 */
                int    IN_BUFFER_LENGTH = 32678;
                byte[] inputBuffer      = new byte[IN_BUFFER_LENGTH];

                while( true ) {
                    int reads = rdaStdin.available();
                    
                    if (reads > 0) {
                        reads = rdaStdin.read( inputBuffer , 0 , (reads<inputBuffer.length)?reads:inputBuffer.length );
                        if (reads > 0) {
                            /*
                             * Let's resize the input array and route it to the agent
                             */
                            byte[] message = new byte[reads];
                            System.arraycopy( inputBuffer , 0 , message , 0 , reads );
                               			
                        	output.write( message );
                        	output.flush();
                        }
                    }
                    /*
                     * Has the input stream been terminated ?
                     */
                    if (reads < 0) {
                        break;
                    }
                    /*
                     * Have the connection been closed ?
                     */
                    if (localRdaStopTrigger.exists()
                    ||
                        ((rdaStdinStatus == true) && (parentMonitorThread.isAlive() == false))
                    ||
                        (hasExited(process))
                    ||
                        (output_flow_async.err != null) 
                    ||
                        (output_flow_async_err.err != null) ) {
                        /*
                         * We request a stop of all async transfers
                         */
                        stopTransfers( output_flow_async , output_flow_async_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        // Any one of the stop conditions ends all transfers together.
                        break;
                    }
                    // This mode polls every 25 ms, ten times as often as the MSG loop.
                    Thread.sleep(25);
                }
            }
        } catch( Exception e ) {
            // Before the handover, an error goes to the status stream when STA is on; otherwise
            // the method returns true.
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
            	if (endProcess == true) {
                    traceln( (byte)2 , "LOCAL exception: " + e.getMessage() );
                    return true;
            	}
            }
        }
        // After the handover the method never returns normally; the caller always receives
        // IOException(Local ended).
        if (endProcess == false) {
            throw new IOException("Local ended" );
        }
        traceln( (byte)2 , "Ending local" );
        return false;
    }

    public boolean doLogin( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a LOGIN request" );
            if (collector == null) {
                traceln( (byte)2 , "Missing collector" );
                if (enabledStatus == true) {
                    in_sshStderr.println( "Error: Missing collector" );
                }
            } else {
	            // LOGIN gives the collector the cached session field together with this request's
	            // streams and header.
	            collector.login( session , out_messageStream , in_sshStderr , in_reqHeader );
	            if (enabledStatus == true) {
	                in_sshStderr.println( "Exit:0" );
	            }
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.getMessage() );
            } else {
                traceln( (byte)2 , "LOGIN exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doLogout( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat a LOGOUT request" );
            if (collector != null) {
            	collector.end();
            	collector = null;
            }
            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.getMessage() );
            } else {
                traceln( (byte)2 , "LOGOUT exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doOpen( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            // OPEN is the only handler that asks getSession for a new collector, which CHOOSE,
            // COLLECT and LOGIN then use.
            traceln( (byte)2 , "Treat an OPEN request" );
            /*
             * Let's establish a session and start multi-command transmission
             */
            session = getSession( in_reqHeader , true );

            /*
             * Return the expected status
             */
            if (session == null) {
            	traceln( (byte)2 , "Connection error: " + lastError );
                if (enabledStatus == true) {
                	in_sshStderr.println( "Error: " + lastError );
                }
                return false;
            }
            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.getMessage() );
            } else {
                traceln( (byte)2 , "OPEN exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    public boolean doPut( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        boolean enabledStatus = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));
        ChannelSftp channel = null;

        try {
            traceln( (byte)2 , "Treat a PUT request" );

            /*
             * We have first a default validation of the request
             */
            if ( ! in_reqHeader.containsKey( "RDR" )) {
                // Without RDR the request ends at once with no status line.
                return false;
            }

            /*
             * Let's open an SSH session
             */
            Session  session = getSession(in_reqHeader);

            if (session == null) {
            	traceln( (byte)2 , "Connection error: " + lastError );
                if (enabledStatus == true) {
                	in_sshStderr.println( "Error: " + lastError );
                }
            	return false;
            }

            /*
             * The session is OK. Let's prepare and start the channel
             */
            traceln( (byte)2 , "Create the channel" );
            channel = (ChannelSftp)session.openChannel( "sftp" );

            channel.connect();

            // The target directory is created when missing (one level only) and must turn out to
            // be a directory.
            String remoteDir = ensureRemoteDir( channel , (String)in_reqHeader.get("RDR") );

            // SRC takes precedence over SRC# when both are present.
            if (in_reqHeader.containsKey( "SRC" )) {
                // RNM names the remote file. Example: RDR=/up, RNM=b.txt and SRC=/tmp/a.txt store
                // /up/b.txt; without RNM, the file keeps its own name inside RDR.
                if (in_reqHeader.containsKey( "RNM" )) {
                    putFile( channel , remoteDir+"/"+in_reqHeader.get("RNM") , (String)in_reqHeader.get("SRC") );
                } else {
                    putFile( channel , remoteDir , (String)in_reqHeader.get("SRC") );
                }
            } else if (in_reqHeader.containsKey( "SRC#" )) {
                int        n;
                int        Nsrc;
                boolean    recursive = in_reqHeader.containsKey( "FLG" );
                File       source;

                // SRC# counts the SRC1..SRCn entries. Files go straight into RDR, and directories
                // go into RDR/name only with FLG. Example: SRC#=2, SRC1=/a/f.txt and SRC2=/a/d
                // with FLG yield /up/f.txt and the tree /up/d.
                Nsrc = new Integer((String)in_reqHeader.get( "SRC#" ));
                for ( n=1 ; n<=Nsrc ; n++ ) {
                    source = new File((String)in_reqHeader.get("SRC" + n));
                    if (source.isDirectory() == false) {
                        putFile( channel , remoteDir , source.getAbsolutePath() );
                    } else {
                        if (recursive == true) {
                        	putDirectory( channel , ensureRemoteDir( channel , remoteDir+"/"+source.getName() ) , source.getAbsolutePath() );
                        } else {
                          traceln( (byte)2 , "Skipping directory " + source.getAbsolutePath() );
                        }
                    }
                }
            }
            /*
             * Let's disconnect the ssh channel
             */
            traceln( (byte)2 , "Disconnect the channel" );
            channel.disconnect();

            /*
             * We can now leave
             */
            traceln( (byte)2 , "Terminate the PUT request" );
            traceln( (byte)2 , "Transfer complete" );

            if (enabledStatus == true) {
                in_sshStderr.println( "Exit:0" );
            }
        } catch( Exception e ) {
            if (channel != null) {
                channel.disconnect();
            }
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
                traceln( (byte)2 , "PUT exception: " + e.toString() );
                return true;
            }
        }
        return false;
    }

    /**
     * Run a remote agent command and route the standard input to it, following
     * the parameters set as a request header:
     *   - CMD command used for remote execution
     *   - LCK lock file (parent name)
     *   - MSG name used for the message processing
     * 
     * @return  true on an unreported exception
     */
    public boolean doShadow( PrintStream out_messageStream , FileOutputStream out_messageBuffer , PrintStream in_sshStderr , FileOutputStream workStderr , Hashtable in_reqHeader , File traceFile , String traceFilename ) throws IOException {
        // Follows the same pattern as doLocal, but the forwarded process is a remote command on an
        // exec channel of the shared session, and a lost channel takes the place of the child exit
        // check.
        boolean rdaStdinStatus = in_reqHeader.containsKey( "LCK" );
        boolean endProcess     = true;
        boolean enabledStatus  = (in_reqHeader.containsKey( "STA" ) && (in_sshStderr != null));

        try {
            traceln( (byte)2 , "Treat SHADOW request" );

            /*
             * Get or restore the SSH session
             */
            Session  session = getSession(in_reqHeader);
            
            if (session == null) {
            	traceln( (byte)2 , "Connection error: " + lastError );
                if (enabledStatus == true) {
                	in_sshStderr.println( "Error: " + lastError );
                }
            	return false;
            }
            /*
             * The session is OK. Let's prepare and start the channel
             */
            String command = null; 

            if (in_reqHeader.containsKey("CMD")) {
                command = (String)in_reqHeader.get( "CMD" );
            } else {
                command = this.command;
            }
            traceln( (byte)2 , "Remote agent command: " + command );

            traceln( (byte)2 , "Create the remote agent channel" );
            // The channel stays open for the life of the forwarding loop rather than one request.
            ChannelExec channel = (ChannelExec)session.openChannel( "exec" );

            channel.setCommand( command );
            // The agent output is attached before connect, so that nothing it writes at once is lost.
            InputStream sshStdout = channel.getInputStream();
            channel.connect();

            /*
             * Without status reporting, the remote error stream goes
             * to the caller error stream.
             */
            if (in_sshStderr != null) {
                if (enabledStatus != true) {
                    // Here the error stream is set after connect. The one-argument setErrStream
                    // lets the channel close that stream when it ends.
                    channel.setErrStream( in_sshStderr );
                }
            }
            /*
             * Stop trigger file
             */
            File localRdaStopTrigger = new File( traceFilename + ".sig" );
            
            /*
             * Let's now establish the two channels.
             */
            if (in_reqHeader.containsKey( "MSG" )) {
            	String name = (String)in_reqHeader.get( "MSG" );

                traceln( (byte)2 , "Shadow active (message processing)" );

                traceln( (byte)2 , "Start output flow treatment" );
                /*
                 * OK, we have to create and initiate the a object.
                 */
                a output_flow = new a( sshStdout , name );
                output_flow.a( level );
                output_flow.a( prefix );
               
                /*
                 * Let's create and start the dedicated thread
                 */
                Thread output_flow_thread = new Thread( output_flow );
                output_flow_thread.start();

                /*
                 * Let's move the error flow to a parallel thread
                 */
                traceln( (byte)2 , "Start error flow treatment" );
                // The remote error stream is taken from the channel and drained on its own thread.
                InputStream sshStderr = channel.getErrStream();
                RdaAsyncTransfer output_flow_async_err = new RdaAsyncTransfer( sshStderr , false );
                Thread output_flow_async_err_thread = new Thread( output_flow_async_err );
                output_flow_async_err_thread.start();

                /*
                 * Let's run a parent monitoring thread
                 */
                RdaAgentMonitor parentMonitor = null;
                Thread parentMonitorThread = null;
                if (rdaStdinStatus == true) {
                    traceln( (byte)2 , "Start parent agent monitoring" );
                	parentMonitor = new RdaAgentMonitor( (String)in_reqHeader.get( "LCK" ) , level );
                    parentMonitorThread = new Thread( parentMonitor );
                    parentMonitorThread.start();
                }
                /*
                 * We close the main SSH duct
                 */
                if (enabledStatus == true) {
                    in_sshStderr.println( "Exit:0" );
                }
                out_messageStream.close();
                out_messageBuffer.close();
                String messageTraceFile = traceFilename.replaceAll("tmp$", "txt");
                if (!traceFile.renameTo(new File(messageTraceFile))) {
                	System.err.println( "Cannot rename the work file" );
                }
                if (in_sshStderr != null) {
                	in_sshStderr.close();
                }
                if (workStderr != null) {
                	workStderr.close();
                }
                enabledStatus = false;
                endProcess = false;

                /*
                 * We enter the main treatment loop.   
                 */
                traceln( (byte)2 , "Start input flow" );
                // Bytes forwarded from System.in go to the standard input of the remote command.
                OutputStream sshStdin = channel.getOutputStream();
                DataInputStream rdaStdin = new DataInputStream( System.in );

                /*
                 * Let's transfer input to the agent ...
                 */
                int    IN_BUFFER_LENGTH = 32678;
                byte[] inputBuffer      = new byte[IN_BUFFER_LENGTH];

                while( true ) {
                    int reads = rdaStdin.available();
                    
                    if (reads > 0) {
                        reads = rdaStdin.read( inputBuffer , 0 , (reads<inputBuffer.length)?reads:inputBuffer.length );
                        if (reads > 0) {
                            /*
                             * Let's get the system time-stamp
                             */
                            output_flow.c();

                            /*
                             * Let's resize the input array and route it to the agent
                             */
                            byte[] message = new byte[reads];
                            System.arraycopy( inputBuffer , 0 , message , 0 , reads );
                               			
                        	sshStdin.write( message );
                        	sshStdin.flush();
                        }
                    }
                    /*
                     * Has the input stream been terminated ?
                     */
                    if (reads < 0) {
                        break;
                    }
                    /*
                     * Treat the stop trigger
                     */
                    if (localRdaStopTrigger.exists()) {
                        traceln( (byte)2 , "Shadow exiting (signaling)" );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_flow_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /*
                     * We treat here the case where the parent agent is stopped
                     */
                    if (rdaStdinStatus == true) {
                    	if (parentMonitorThread.isAlive() == false) {
                            traceln( (byte)2 , "Parent agent exited" );
                            /*
                             * We request a stop of all async transfers
                             */
                            stopOutputFlows( output_flow , output_flow_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                            break;
                    	}
                    }
                    /*
                     * We treat here the case where the underlying shadow does not exist anymore
                     */
                    if (channel.isConnected() == false) {
                        // A dropped channel means the remote agent has ended, so forwarding stops.
                        traceln( (byte)2 , "Shadow exiting (channel lost)" );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_flow_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /*
                     * Are there errors coming from the response flow ?
                     */
                    if (output_flow.a != null) {
                        traceln( (byte)2 , "Output transfer exception: " + output_flow.a.getMessage() );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_flow_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    /* 
                     * Are there errors coming from the direct error flow ?
                     */
                    if (output_flow_async_err.err != null) {
                        traceln( (byte)2 , "Error transfer exception: " + output_flow_async_err.err.getMessage() );
                        /*
                         * We request a stop of all async transfers
                         */
                        stopOutputFlows( output_flow , output_flow_thread , output_flow_async_err , output_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    Thread.sleep(250);
                }
            } else {
                traceln( (byte)2 , "Shadow active (bi-directional communication)" );
                // Without MSG, the remote output and error streams each get their own
                // RdaAsyncTransfer, built with false and true respectively.
                RdaAsyncTransfer shadow_flow_async = new RdaAsyncTransfer( sshStdout , false );
                Thread shadow_flow_async_thread = new Thread( shadow_flow_async );
                shadow_flow_async_thread.start();

                InputStream error = channel.getErrStream();
                RdaAsyncTransfer shadow_flow_async_err = new RdaAsyncTransfer( error , true );
                Thread shadow_flow_async_err_thread = new Thread( shadow_flow_async_err );
                shadow_flow_async_err_thread.start();

                /*
                 * Let's run a parent monitoring thread
                 */
                RdaAgentMonitor parentMonitor = null;
                Thread parentMonitorThread = null;
                if (rdaStdinStatus == true) {
                	// In this mode the monitor is built without the trace level.
                	parentMonitor = new RdaAgentMonitor( (String)in_reqHeader.get( "LCK" ) );
                    parentMonitorThread = new Thread( parentMonitor );
                    parentMonitorThread.start();
                }
                /*
                 * We close the main SSH duct
                 */
                if (enabledStatus == true) {
                    in_sshStderr.println( "Exit:0" );
                }
                out_messageStream.close();
                out_messageBuffer.close();
                String messageTraceFile = traceFilename.replaceAll("tmp$", "txt");
                if (!traceFile.renameTo(new File(messageTraceFile))) {
                	System.err.println( "Cannot rename the work file" );
                }
                if (in_sshStderr != null) {
                	in_sshStderr.close();
                }
                if (workStderr != null) {
                	workStderr.close();
                }
                enabledStatus = false;
                endProcess = false;
                /*
                 * We enter the main treatment loop.   
                 */
                OutputStream input = channel.getOutputStream();
                DataInputStream rdaStdin = new DataInputStream( System.in );

                int    IN_BUFFER_LENGTH = 32678;
                byte[] inputBuffer      = new byte[IN_BUFFER_LENGTH];

                while( true ) {
                    int reads = rdaStdin.available();
                    
                    if (reads > 0) {
                        reads = rdaStdin.read( inputBuffer , 0 , (reads<inputBuffer.length)?reads:inputBuffer.length );
                        if (reads > 0) {
                            /*
                             * Let's resize the input array and route it to the agent
                             */
                            byte[] message = new byte[reads];
                            System.arraycopy( inputBuffer , 0 , message , 0 , reads );
                               			
                        	input.write( message );
                        	input.flush();
                        }
                    }
                    /*
                     * Has the input stream been terminated ?
                     */
                    if (reads < 0) {
                        break;
                    }
                    /*
                     * Have the connection been closed ?
                     */
                    if (localRdaStopTrigger.exists()
                    ||
                        ((rdaStdinStatus == true) && (parentMonitorThread.isAlive() == false))
                    ||
                        (channel.isConnected() == false)
                    ||
                        (shadow_flow_async.err != null)
                    ||
                        (shadow_flow_async_err.err != null)) {
                        /*
                         * We request a stop of all async transfers
                         */
                        stopTransfers( shadow_flow_async , shadow_flow_async_thread , shadow_flow_async_err , shadow_flow_async_err_thread , parentMonitor , parentMonitorThread );
                        break;
                    }
                    // Polls every 25 ms in bi-directional mode, as in doLocal.
                    Thread.sleep(25);
                }
            }
        } catch( Exception e ) {
            if (enabledStatus == true) {
                in_sshStderr.println( "Error:" + e.toString() );
            } else {
            	if (endProcess == true) {
                    traceln( (byte)2 , "SHADOW exception: " + e.getMessage() );
                    return true;
            	}
            }
        }
        // After the handover, SHADOW also ends by throwing IOException(Shadow ended).
        if (endProcess == false) {
            throw new IOException("Shadow ended" );
        }
        traceln( (byte)2 , "Ending shadow" );
        return false;
    }

    /**
     * TEST writes its result to the message stream rather than the status stream and ignores STA;
     * on a failed connect it shows the last error.
     */
    public boolean doTest( PrintStream out_messageStream , PrintStream in_sshStderr , Hashtable in_reqHeader ) {
        traceln( (byte)2 , "Treat a TEST request" );

        /*
         * Let's first try to establish an SSH session
         */
        try {
            Session  session = getSession(in_reqHeader);

            if (session == null) {
            	out_messageStream.println( "Error: " + lastError );
            } else {
            	out_messageStream.println( "OK Connect" );
            }
        } catch( Exception e ) {
            traceln( (byte)2 , "TEST exception: " + e.toString() );
            return true;
        }

        return false;
    }

    public void end() {
        /*
         * Just stop the ssh channel and disconnect the remote host.
         */
    	traceln( (byte)2 , "End the SSH instance" );
        // Releases everything this instance holds, in this order: session, collector, agent.
        if (session != null) {
        	session.disconnect();
        }
        if (collector != null) {
        	collector.end();
        	collector = null;
        }
    	if (agent != null) {
            agent.end();
            agent = null;
        }
    }

    /**
     * Public methods for getting and settings information
     */
    public void setLevel( byte in_level ) {
        // The new level reaches the existing agent and collector now; a collector created later
        // receives it at construction.
        level = in_level;
        if (agent != null) {
            agent.setLevel( level );
        }
        if (collector != null) {
        	collector.setLevel( level );
        }
    }

    public void setPrefix( String in_prefix ) {
        // The prefix is passed on in the same way, and also heads every traceln line.
        prefix = in_prefix;
        if (agent != null) {
            agent.setPrefix( prefix );
        }
        if (collector != null) {
        	collector.setPrefix( prefix );
        }
    }

    /**
     * Redirects the log of "com.jcraft.jsch.Logger" into the trace output.
     */
    public final Logger log = new Logger() {
		// Every JSch level is accepted here; the filtering is done by traceln, which prints these
		// lines only when level has bit 7 set, matching the test in createSession.
		public boolean isEnabled(int in_level) {
			return true;  /* LOG will be provided with prefix */
		}
		public void log(int in_level, String in_message) {
			// (byte)-128 passes traceln only when level & -128 equals -128. For example, level
			// -126 passes and level 3 does not.
			traceln( (byte)-128 , "LOG:" + in_message );
		}
	};

    /*
     * Common methods
     */
    public void trace( byte in_level , String in_message ) {
        // Prints without prefix or newline; stopOutputFlows uses it for progress dots.
        if ((this.level&in_level) == in_level) {
            System.out.print( in_message );
        }
    }

    public void traceln( byte in_level , String in_message ) {
        if ((this.level&in_level) == in_level) {
            // With the defaults, a level-2 message prints as JSCH/RdaInstance[2]: followed by the
            // text.
            System.out.println( prefix+"/"+className+"["+in_level+"]: "+in_message );
        }
    }

    private boolean hasExited( Process in_process ) {
        // exitValue throws IllegalThreadStateException while the process runs, so only that
        // exception means alive. Any other failure counts as exited and stops the forwarding loop.
        try {
        	in_process.exitValue();
        	return true;
        } catch( IllegalThreadStateException e ) {
            return false;
        } catch( Exception e ) {
        	return true;
        }
    }

    private void stopOutputFlows( a   in_output_flow , Thread   in_output_flow_thread ,
                                  RdaAsyncTransfer    in_output_flow_async_err , Thread   in_output_flow_async_err_thread ,
                                  RdaAgentMonitor    in_parentMonitor , Thread   in_parentMonitorThread
                                ) throws Exception {

        /*
         * Stop all channels requests
         */
        in_output_flow.a();
        // The output flow, the error transfer and the monitor are all told to end, but only the
        // first two threads are waited for.
        in_output_flow_async_err.endTransfer();
        // The monitor exists only when LCK was given, so its thread is null otherwise.
        if (in_parentMonitorThread != null) {
            in_parentMonitor.endTransfer();
        }

        /*
         * We now wait the end of every thread
         */
        while(in_output_flow_thread.isAlive()
        ||
              in_output_flow_async_err_thread.isAlive()
             ) {
            // Polls every 2500 ms and prints a dot at trace level 2 on each pass.
            Thread.sleep(2500);
            trace( (byte)2 , "." );
        }
        trace( (byte)2 , "\n" );
        traceln( (byte)2 , "Shadow exit completed" );
    }

    private void stopTransfers( RdaAsyncTransfer    in_output_flow_async , Thread   in_output_flow_async_thread ,
                                RdaAsyncTransfer    in_output_flow_async_err , Thread   in_output_flow_async_err_thread ,
                                RdaAgentMonitor    in_parentMonitor , Thread   in_parentMonitorThread
                              ) throws Exception {

        /*
         * Stop all channels requests
         */
        in_output_flow_async.endTransfer();
        // Both transfers and the optional monitor are told to end; only the two transfer threads
        // are waited for.
        in_output_flow_async_err.endTransfer();
        if (in_parentMonitorThread != null) {
            in_parentMonitor.endTransfer();
        }

        /*
         * We now wait the end of every thread
         */
        while(in_output_flow_async_thread.isAlive()
        ||
              in_output_flow_async_err_thread.isAlive()
             ) {
            // Polls every 2500 ms until both transfer threads have finished.
            Thread.sleep(2500);
        }
    }

    /*
     * SFTP specific functions
     */
    private void getFile( ChannelSftp in_channel , String in_dest , String in_source ) throws SftpException {
        traceln( (byte)2 , " " + in_source + " -> " + in_dest );
        // When in_dest is a local directory, as every caller here passes, JSch stores the file
        // inside it under its remote name.
        in_channel.get( in_source , in_dest );
    }

    /**
     * Copies in_remoteDir recursively into in_localDir, creating each local level with mkdir; the
     * parent of in_localDir must exist.
     */
    private void getDirectory( ChannelSftp in_channel , String in_localDir , String in_remoteDir ) throws SftpException {
        traceln( (byte)2 , "Treating directory: " + in_remoteDir );
        File target = new File(in_localDir);

        /*
         * Do we have to create the directory ?
         */
        if (((!target.exists()) && !target.mkdir()) || !target.isDirectory()) {
            throw new SftpException( 1 , "Missing or invalid directory " + in_localDir );
        }

        /*
         * In recursive mode, we do not validate the remote directory
         */
        @SuppressWarnings("unchecked")
        Vector<com.jcraft.jsch.ChannelSftp.LsEntry> files = in_channel.ls( in_remoteDir );

        // Each listed entry is fetched, skipped or descended into; a subdirectory becomes
        // in_localDir/name, created on entry. A directory listing can contain . and .., which are
        // skipped so the recursion does not revisit the same or a parent directory.
        for ( int i=0 ; i<files.size() ; i++ ) {
            ChannelSftp.LsEntry fs = files.get(i);
            SftpATTRS attrs = fs.getAttrs();
            String fileName = fs.getFilename();

            if (attrs.isDir() == false) {
               	getFile( in_channel , in_localDir , in_remoteDir+"/"+fileName );
            } else {
                if (".".equals(fileName) || "..".equals(fileName)) {
                    traceln( (byte)2 , "Skipping directory: " + in_remoteDir + "/" + fileName );
                } else {
                    getDirectory( in_channel , in_localDir + "/" + fileName , in_remoteDir+"/"+fileName );
                }
            }
        }
    }

    private String ensureRemoteDir( ChannelSftp in_channel , String in_remoteDir ) throws SftpException {
        SftpATTRS attrs = null;
        
        try {
            // stat throws when the path does not exist, which triggers a single-level mkdir and a
            // second stat. A mkdir failure propagates to the caller.
            attrs = in_channel.stat(in_remoteDir);
        } catch (Exception e) {
            in_channel.mkdir(in_remoteDir);
            attrs = in_channel.stat(in_remoteDir);
        }

        // A path that exists but is not a directory is rejected with SftpException id 1.
        if (attrs.isDir() == true) {
            return in_remoteDir;
        } else {
            throw new SftpException( 1 , "Missing or invalid remote directory " + in_remoteDir );
        }
    }

    /**
     * Mirrors in_localDir under in_remoteDir, creating remote subdirectories as it goes.
     */
    private void putDirectory( ChannelSftp in_channel , String in_remoteDir , String in_localDir ) throws SftpException {
        File[] source = new File(in_localDir).listFiles();

        for ( int i=0 ; i < source.length ; i++ ) {
        	File thisFile = source[i];
        	String fileName = thisFile.getName();

            if (thisFile.isDirectory() == false) {
                // Files go into in_remoteDir under their own names. Each subdirectory gets a
                // remote counterpart from ensureRemoteDir before the recursion.
                putFile( in_channel , in_remoteDir , thisFile.getAbsolutePath() );
            } else {
                if (".".equals(fileName) || "..".equals(fileName)) {
                    traceln( (byte)2 , "Skipping directory: " + thisFile.getAbsolutePath() );
                } else {
                    putDirectory( in_channel , ensureRemoteDir( in_channel , in_remoteDir + "/" + fileName ) , thisFile.getAbsolutePath() );
                }
            }
        }
    }

    private void putFile( ChannelSftp in_channel , String in_dest , String in_source ) throws SftpException {
        traceln( (byte)2 , " " + in_source + " -> " + in_dest );
        // When in_dest is a remote directory, JSch appends the source file name; otherwise in_dest
        // is the full target path, which is how RNM renames a file.
        in_channel.put( in_source , in_dest );
    }
}
