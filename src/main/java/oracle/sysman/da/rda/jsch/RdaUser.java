package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.UserInfo;

/**
 * <p>User information given to a JSch session: the password and the passphrase set by the
 * caller. Nobody is there to answer questions, so a new host key is accepted.</p>
 */
public class RdaUser implements UserInfo {

    /**
     * Both stay null until set, and null makes the matching prompt answer false.
     */
    private String password   = null;
    private String passphrase = null;

    public void setPassword( String in_password ) {
        password = in_password;
    }

    public void setPassphrase( String in_passphrase ) {
        passphrase = in_passphrase;
    }

    public String getPassword() {
        return password;
    }

    public String getPassphrase() {
        return passphrase;
    }

    /**
     * @return true when a password was set
     */
    public boolean promptPassword( String in_message ) {
        // False tells JSch the prompt was cancelled, so with no password set none is sent.
        return password != null;
    }

    /**
     * @return true when a passphrase was set
     */
    public boolean promptPassphrase( String in_message ) {
        return passphrase != null;
    }

    /**
     * No known-hosts file is loaded and nobody can answer, so the answer is yes.
     */
    public boolean promptYesNo( String in_message ) {
        return true;
    }

    /**
     * Messages are dropped because no user is there to read them.
     */
    public void showMessage( String in_message ) {
    }
}
