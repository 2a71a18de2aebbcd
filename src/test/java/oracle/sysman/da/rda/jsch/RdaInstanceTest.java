package oracle.sysman.da.rda.jsch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requests through RdaInstance against an SSH server started on 127.0.0.1.
 */
class RdaInstanceTest {

    /**
     * The password authenticator accepts only this pair, and connected() sends it as USR and PWD.
     */
    static final String USER = "rda";
    static final String PASS = "secret";

    /**
     * Being static, the directory is created before start() runs and is shared by all tests, so
     * each test uses its own subpaths.
     */
    @TempDir
    static Path dir;
    static SshServer server;
    static Process agent;
    /**
     * The agent's socket path, passed as RDA2 in the agent test.
     */
    static String socket;

    /**
     * Matches request methods such as rda::doDefault, which take an output stream, an error stream
     * and the header table; call() ignores the boolean result.
     */
    interface Req {
        boolean run( PrintStream o , PrintStream e , Hashtable<String, String> h ) throws IOException;
    }

    /**
     * Matches doLocal and doShadow; forward() passes the same file as the trace stream and t, its
     * path as n, and null for w.
     */
    interface Fwd {
        boolean run( PrintStream o , FileOutputStream b , PrintStream e , FileOutputStream w , Hashtable<String, String> h , File t , String n ) throws IOException;
    }

    @BeforeAll
    static void start() throws Exception {
        socket = dir + "/agent.sock";
        assertEquals( 0 , new ProcessBuilder( "ssh-keygen" , "-q" , "-t" , "ecdsa" , "-N" , "" , "-f" , dir + "/key" ).start().waitFor() );
        // -D keeps the agent in the foreground as a child, so agent.destroy() in stop() ends it.
        agent = new ProcessBuilder( "ssh-agent" , "-D" , "-a" , socket ).start();
        // Waits at most 100 × 50 ms = 5 s for the socket to appear, because ssh-add fails if it
        // runs first.
        for ( int i = 0 ; (i < 100) && !new File( socket ).exists() ; i++ ) {
            Thread.sleep( 50 );
        }
        ProcessBuilder add = new ProcessBuilder( "ssh-add" , dir + "/key" );
        // ssh-add reaches the agent only through SSH_AUTH_SOCK, so the key is loaded into this
        // agent and not into the caller's.
        add.environment().put( "SSH_AUTH_SOCK" , socket );
        assertEquals( 0 , add.start().waitFor() );

        server = SshServer.setUpDefaultServer();
        server.setHost( "127.0.0.1" );
        // Port 0 lets the system choose a free port; the tests read it back through
        // server.getPort().
        server.setPort( 0 );
        server.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( dir.resolve( "host.key" ) ) );
        server.setPasswordAuthenticator( (u, p, s) -> USER.equals( u ) && PASS.equals( p ) );
        server.setPublickeyAuthenticator( new AuthorizedKeysAuthenticator( dir.resolve( "key.pub" ) ) );
        // Every exec request runs as sh -c with the client's command line, so tests can use read,
        // redirections and exit codes.
        server.setCommandFactory( (c, cmd) -> new ProcessShellFactory( cmd , "/bin/sh" , "-c" , cmd ).createShell( c ) );
        server.setSubsystemFactories( List.of( new SftpSubsystemFactory() ) );
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Passing true stops the server at once, without waiting for open sessions to close.
        server.stop( true );
        agent.destroy();
    }

    /**
     * Takes alternating keys and values, so header("CMD", "pwd") gives {CMD=pwd}; an odd count
     * throws at in_kv[i + 1], and a repeated key keeps its last value.
     */
    static Hashtable<String, String> header( String... in_kv ) {
        Hashtable<String, String> h = new Hashtable<>();
        for ( int i = 0 ; i < in_kv.length ; i += 2 ) {
            h.put( in_kv[i] , in_kv[i + 1] );
        }
        return h;
    }

    /** Runs a request with STA; returns its messages, '#', its status. */
    static String call( Req in_req , String... in_kv ) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        Hashtable<String, String> h = header( in_kv );
        // STA is set, with an empty value, on every request; the exec test shows that without it
        // remote error output goes to the error stream.
        h.put( "STA" , "" );
        in_req.run( new PrintStream( o , true ) , new PrintStream( e , true ) , h );
        // For example, "got in\n" on output and "Exit:3" on error give "got in\n#Exit:3"; trim
        // drops the line end after the status.
        return o + "#" + e.toString().trim();
    }

    /** An instance whose defaults point to the test server. */
    static RdaInstance connected() throws IOException {
        RdaInstance rda = new RdaInstance();
        // Empty output and Exit:0 mean the defaults were accepted; the port goes in as a string.
        assertEquals( "#Exit:0" , call( rda::doDefault , "HST" , "127.0.0.1" , "PRT" , "" + server.getPort() , "USR" , USER , "PWD" , PASS ) );
        return rda;
    }

    /** Runs LOCAL or SHADOW with STA and the given input, with or without a stop trigger file; returns what went to System.out, '#', the status. */
    static String forward( Fwd in_req , boolean in_stop , String in_input , String... in_kv ) throws Exception {
        File   trace = Files.createTempFile( dir , "trace" , ".tmp" ).toFile();
        if (in_stop) {
            // A file named after the trace plus ".sig" is the stop trigger; with it the 10-second
            // sleeps in the tests must end within 8 seconds.
            assertTrue( new File( trace.getPath() + ".sig" ).createNewFile() );
        }
        File   err   = Files.createTempFile( dir , "err" , "" ).toFile();
        Hashtable<String, String> h = header( in_kv );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request reads System.in and writes System.out, so both are saved here and restored
        // in the finally block even when an assertion fails.
        InputStream in     = System.in;
        PrintStream stdout = System.out;

        h.put( "STA" , "" );
        System.setIn( new ByteArrayInputStream( in_input.getBytes() ) );
        System.setOut( new PrintStream( out , true ) );
        try {
            // Each forward is expected to end by throwing an IOException whose message ends in "
            // ended"; its output stream is discarded and its error stream goes to the err file.
            IOException x = assertThrows( IOException.class , () -> in_req.run( new PrintStream( new ByteArrayOutputStream() ) , new FileOutputStream( trace ) , new PrintStream( err ) , null , h , trace , trace.getPath() ) );
            assertTrue( x.getMessage().endsWith( " ended" ) );
        } finally {
            System.setIn( in );
            System.setOut( stdout );
        }
        // For example, trace123.tmp must leave trace123.txt behind; the $ anchors the match to the
        // end of the path.
        assertTrue( new File( trace.getPath().replaceAll( "tmp$" , "txt" ) ).exists() );
        return out + "#" + Files.readString( err.toPath() ).trim();
    }

    @Test
    void defaultAndTest() throws IOException {
        RdaInstance rda = new RdaInstance();
        // A non-numeric PRT puts an error naming PRT and the NumberFormatException on the error
        // stream and nothing on output.
        assertTrue( call( rda::doDefault , "PRT" , "x" ).startsWith( "#Error:PRT|java.lang.NumberFormatException" ) );

        rda = connected();
        assertEquals( "OK Connect\n#" , call( rda::doTest ) );
        // NEW with a wrong PWD reports the failed login on the output stream, before the '#'.
        assertTrue( call( rda::doTest , "NEW" , "" , "PWD" , "wrong" ).startsWith( "Error: Auth fail" ) );
    }

    @Test
    void exec() throws IOException {
        RdaInstance rda = connected();
        // "in\n" becomes the remote command's standard input, where read takes it, and exit 3
        // comes back as Exit:3.
        assertEquals( "got in\n#Exit:3" , call( (o, e, h) -> rda.doExec( o , e , "in\n" , h ) , "CMD" , "read x; echo got $x; exit 3" ) );

        // without STA the remote error output goes to the error stream, which stays open
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream e = new PrintStream( err , true );
        rda.doExec( new PrintStream( new ByteArrayOutputStream() ) , e , "" , header( "CMD" , "echo oops >&2" ) );
        e.println( "after" );
        assertFalse( e.checkError() );
        assertTrue( err.toString().endsWith( "after\n" ) );
    }

    @Test
    void get() throws IOException {
        // getParent() of get/a2 yields get, so the tree is get/a1, get/b1 and get/a2/c.
        Path src = Files.createDirectories( dir.resolve( "get/a2" ) ).getParent();
        Files.writeString( src.resolve( "a1" ) , "1" );
        Files.writeString( src.resolve( "b1" ) , "2" );
        Files.writeString( src.resolve( "a2/c" ) , "3" );
        Path dst = Files.createDirectories( dir.resolve( "got" ) );

        RdaInstance rda = connected();
        // FIL copies one file into DST, keeping its name b1.
        assertEquals( "#Exit:0" , call( rda::doGet , "FIL" , src + "/b1" , "DST" , dst.toString() ) );
        // DIR with PAT a* and FLG copies a1 and the a2 directory with its c into dst/pat, while b1
        // does not match and stays out.
        assertEquals( "#Exit:0" , call( rda::doGet , "DIR" , src.toString() , "PAT" , "a*" , "FLG" , "" , "DST" , dst + "/pat" ) );
        assertEquals( "2" , Files.readString( dst.resolve( "b1" ) ) );
        assertEquals( "1" , Files.readString( dst.resolve( "pat/a1" ) ) );
        assertEquals( "3" , Files.readString( dst.resolve( "pat/a2/c" ) ) );
        assertFalse( Files.exists( dst.resolve( "pat/b1" ) ) );
    }

    @Test
    void put() throws IOException {
        // The tree is put/f1, put/f2 and put/d/f3.
        Path src = Files.createDirectories( dir.resolve( "put/d" ) ).getParent();
        Files.writeString( src.resolve( "f1" ) , "1" );
        Files.writeString( src.resolve( "f2" ) , "2" );
        Files.writeString( src.resolve( "d/f3" ) , "3" );
        String rdr = dir + "/sent";

        RdaInstance rda = connected();
        assertEquals( "#Exit:0" , call( rda::doPut , "SRC" , src + "/f1" , "RDR" , rdr ) );
        // RNM stores the same source under the name g.
        assertEquals( "#Exit:0" , call( rda::doPut , "SRC" , src + "/f1" , "RNM" , "g" , "RDR" , rdr ) );
        // SRC# gives the count of numbered sources SRC1 and SRC2, and with FLG the directory d
        // arrives with its f3.
        assertEquals( "#Exit:0" , call( rda::doPut , "SRC#" , "2" , "SRC1" , src + "/f2" , "SRC2" , src + "/d" , "FLG" , "" , "RDR" , rdr ) );
        assertEquals( "1" , Files.readString( Path.of( rdr , "f1" ) ) );
        assertEquals( "1" , Files.readString( Path.of( rdr , "g" ) ) );
        assertEquals( "2" , Files.readString( Path.of( rdr , "f2" ) ) );
        assertEquals( "3" , Files.readString( Path.of( rdr , "d/f3" ) ) );
    }

    @Test
    void collector() throws IOException {
        RdaInstance rda = connected();
        // Before doOpen there is no collector, so the error comes before any command runs.
        assertEquals( "#Error: Missing collector" , call( rda::doCollect , "CMD" , "pwd" ) );

        assertEquals( "#Exit:0" , call( rda::doOpen ) );
        // After doOpen but before doLogin the collector exists but has no shell.
        assertEquals( "#Error:java.lang.Exception: No collector shell" , call( rda::doCollect , "CMD" , "pwd" ) );
        assertEquals( "#Exit:0" , call( rda::doLogin , "CMD" , "X=1" ) );
        assertEquals( "#Exit:0" , call( rda::doCollect , "CMD" , "cd " + dir + "; Y=2" ) );
        // Directory and variables set by earlier calls persist in the one collector shell: pwd
        // gives dir and $X$Y gives 12, while "hidden" on the remote error stream is left out under
        // STA.
        assertEquals( dir + "\n12\n#Exit:0" , call( rda::doCollect , "CMD" , "pwd; echo $X$Y; echo hidden >&2" ) );
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Without STA the remote error text goes to the caller's error stream.
        rda.doCollect( new PrintStream( new ByteArrayOutputStream() ) , new PrintStream( err , true ) , header( "CMD" , "printf shown >&2" ) );
        assertEquals( "shown\n" , err.toString() );
        // The blank line between a and b gets no number, so b is 2).
        assertEquals( "1) a\n2) b\n#Exit:0" , call( rda::doChoose , "CMD" , "printf 'a\\n\\nb\\n'" ) );
        assertEquals( "#Exit:0" , call( rda::doLogout ) );
        // doLogout removes the collector, as do doClose and end() below.
        assertEquals( "#Error: Missing collector" , call( rda::doCollect , "CMD" , "pwd" ) );

        assertEquals( "#Exit:0" , call( rda::doOpen ) );
        assertEquals( "#Exit:0" , call( rda::doClose ) );
        assertEquals( "#Error: Missing collector" , call( rda::doChoose , "CMD" , "pwd" ) );

        assertEquals( "#Exit:0" , call( rda::doOpen ) );
        rda.end();
        assertEquals( "#Error: Missing collector" , call( rda::doLogin ) );
    }

    @Test
    @Timeout( 30 )
    void local() throws Exception {
        RdaInstance rda = connected();
        // CMD# gives the count of numbered parts, so the local command is sh -c "read x; echo got
        // $x".
        String[] cmd = { "CMD#" , "3" , "CMD1" , "sh" , "CMD2" , "-c" , "CMD3" , "read x; echo got $x" };
        assertEquals( "Starting local command\ngot in\n#Exit:0" , forward( rda::doLocal , false , "in\n" , cmd ) );

        String msg = dir + "/local.msg";
        // With MSG the command output goes to that file, and System.out shows only the start line.
        assertEquals( "Starting local command\n#Exit:0" , forward( rda::doLocal , false , "in\n" , cmd[0] , cmd[1] , cmd[2] , cmd[3] , cmd[4] , cmd[5] , cmd[6] , cmd[7] , "MSG" , msg ) );
        assertEquals( "got in\n" , Files.readString( Path.of( msg ) ) );

        long begin = System.currentTimeMillis();
        // A 10-second sleep with LCK naming a lock file that does not exist must still end within
        // 8 seconds.
        forward( rda::doLocal , false , "" , "CMD#" , "2" , "CMD1" , "sleep" , "CMD2" , "10" , "MSG" , msg , "LCK" , dir + "/no.lock" );
        assertTrue( System.currentTimeMillis() - begin < 8000 );

        begin = System.currentTimeMillis();
        forward( rda::doLocal , true , "" , "CMD#" , "2" , "CMD1" , "sleep" , "CMD2" , "10" );
        assertTrue( System.currentTimeMillis() - begin < 8000 );
    }

    @Test
    @Timeout( 30 )
    void shadow() throws Exception {
        RdaInstance rda = connected();
        // For shadow the command is one CMD string, and its output reaches System.out with no
        // start line.
        assertEquals( "got in\n#Exit:0" , forward( rda::doShadow , false , "in\n" , "CMD" , "read x; echo got $x" ) );

        String msg = dir + "/shadow.msg";
        assertEquals( "#Exit:0" , forward( rda::doShadow , false , "in\n" , "CMD" , "read x; echo got $x" , "MSG" , msg ) );
        assertEquals( "got in\n" , Files.readString( Path.of( msg ) ) );

        long begin = System.currentTimeMillis();
        forward( rda::doShadow , true , "" , "CMD" , "sleep 10" , "MSG" , msg );
        assertTrue( System.currentTimeMillis() - begin < 8000 );
    }

    @Test
    void agent() throws IOException {
        RdaInstance rda = new RdaInstance( true );
        String trace = dir + "/agent.trc";
        // No PWD is given, so this login must succeed with the agent key; RDA# lists two paths, a
        // missing one and the agent socket, and AGT names a trace file.
        assertEquals( "#Exit:0" , call( rda::doDefault , "HST" , "127.0.0.1" , "PRT" , "" + server.getPort() , "USR" , USER ,
                                        "RDA#" , "2" , "RDA1" , dir + "/none" , "RDA2" , socket , "AGT" , trace ) );
        assertEquals( "me\n#Exit:0" , call( (o, e, h) -> rda.doExec( o , e , "" , h ) , "CMD" , "echo me" ) );
        rda.end();
        // The trace file must exist after end() and begin with the recorded exchange prefix.
        assertTrue( Files.readString( Path.of( trace ) ).startsWith( "type=11 request=1 answer=" ) );
    }
}
