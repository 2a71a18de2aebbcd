package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.AgentIdentityRepository;

/**
 * <p>Identity repository holding the keys of the SSH authentication agent.</p>
 */
public class RdaIdentityCache extends AgentIdentityRepository {

    /**
     * @param in_agent Link to the authentication agent
     */
    public RdaIdentityCache( RdaAgent in_agent ) {
        // JSch's AgentIdentityRepository lists the agent's keys through the agent given here.
        super( in_agent );
    }
}
