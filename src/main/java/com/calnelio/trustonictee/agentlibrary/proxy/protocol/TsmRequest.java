package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

/**
 * Class which will hold the command from TSM to Agent
 */
public class TsmRequest implements Validatable {
    /**
     * the TSM command to execute
     */
    public final TsmCommand tsmCmd;
    /**
     * The CMP commands to send
     */
    public final List<CmpCommand> cmpCmds;

    /**
     * The sp binaries to be loaded into the SP area
     */
    public final List<Binary> binaries;

    /**
     * the ID of the SP whose contexts are provisioned
     */
    public final int spID;

    /**
     * the retrial number for the current operation
     */
    public final int nextRetry;

    /**
     * TsmRequest constructor
     * @param cmd the tsm command
     * @param spID service provider ID
     * @param nextRetry next number of retrials if needed
     * @param cmds commands to pass to SE
     * @param binaries binaries to stored in SE
     */
    public TsmRequest (TsmCommand cmd, int spID, int nextRetry, List<CmpCommand> cmds,
                       List<Binary> binaries) {
        // The lists are stored as given, not copied. Either may be null when the command does not
        // use it.
        this.tsmCmd = cmd;
        this.spID = spID;
        this.nextRetry = nextRetry;
        this.cmpCmds = cmds;
        this.binaries = binaries;
    }

    /**
     * Returns the binaries
     *
     * @return the binaries
     */
    public List<Binary> getBinaries() {
        return binaries;
    }

    /**
     * Returns the list of cmp cmds
     *
     * @return the cmp cmds
     */
    public List<CmpCommand> getCmpCmds() {
        return cmpCmds;
    }

    /**
     * Returns next retry
     *
     * @return the nextRetry
     */
    public int getNextRetry() {
        return nextRetry;
    }

    /**
     * Returns spID
     *
     * @return the spID
     */
    public int getSpID() {
        return spID;
    }

    /**
     * Returns tsm command
     *
     * @return the tsmCmd
     */
    public TsmCommand getTsmCmd() {
        return tsmCmd;
    }

    @Override
    public void validate() throws TeeException {
        if (tsmCmd == null) {
            throw new TeeException("TsmCommand command can not be null", 5108);
        }
        // Only BINARY and CMP_CMD carry a payload. For those, the matching list must be non-null
        // and each element must validate. The other list is never checked, and an empty list
        // passes.
        switch (tsmCmd) {
            case BINARY:
                if (binaries == null) {
                    throw new TeeException("Binaries can not be null", 5108);
                }
                for (Binary binary : binaries) {
                    binary.validate();
                }
                break;
            case CMP_CMD :
                if (cmpCmds == null) {
                    throw new TeeException("CMP commands can not be null", 5108);
                }
                for (CmpCommand cmpCmd : cmpCmds) {
                    cmpCmd.validate();
                }
                break;
            // REQUEST_SP_STRUCTURE, REQUEST_SP_REGISTER, FINISHED and RETRY need no payload, so
            // spID and nextRetry are accepted with any value.
            default :
                break;
        }
    }

    /**
     * List of possible command from TSM
     */
    public enum TsmCommand {
        /**
         * the TSM requested the SP structure
         */
        REQUEST_SP_STRUCTURE,
        /**
         * the TSM requested a SP Registration
         */
        REQUEST_SP_REGISTER,

        /**
         * The TSM sent CMP commands to forward; validate requires cmpCmds.
         */
        CMP_CMD,
        /**
         * the TSM requested a Binary to load
         */
        BINARY,

        /**
         * The TSM ended the operation; no payload is checked.
         */
        FINISHED,
        /**
         * the TSM requested a retry
         */
        RETRY
    }
}
