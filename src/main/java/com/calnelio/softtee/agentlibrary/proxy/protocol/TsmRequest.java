/*
 * Represents one immutable command from the server, where the command type selects which fields
 * matter: CMP_CMD uses the CMP command list, BINARY uses the binaries, and RETRY uses the
 * nextRetry delay that TsmCommandProcessor sleeps for. validate checks only what the type needs.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

public class TsmRequest implements Validatable {

    public static enum TsmCommand {
        REQUEST_SP_STRUCTURE, REQUEST_SP_REGISTER, CMP_CMD, BINARY, FINISHED, RETRY
    }

    public final TsmCommand tsmCmd;
    public final int spID;
    /**
     * Milliseconds, passed straight to Thread.sleep by TsmCommandProcessor.waitBeforeRetry; a
     * negative value makes that sleep throw IllegalArgumentException.
     */
    public final int nextRetry;
    public final List<CmpCommand> cmpCmds;
    public final List<Binary> binaries;

    public TsmRequest(TsmCommand tsmCmd, int spID, int nextRetry, 
            List<CmpCommand> cmpCmds, List<Binary> binaries) {
        this.tsmCmd = tsmCmd;
        this.spID = spID;
        this.nextRetry = nextRetry;
        this.cmpCmds = cmpCmds;
        this.binaries = binaries;
    }

    /**
     * @return list of binaries or null
     */
    public List<Binary> getBinaries() {
        return binaries;
    }

    /**
     * @return the cmpCmds
     */
    public List<CmpCommand> getCmpCmds() {
        return cmpCmds;
    }

    /**
     * @return the retry
     */
    public int getNextRetry() {
        return nextRetry;
    }

    /**
     * @return the spID
     */
    public int getSpID() {
        return spID;
    }

    /**
     * @return the type of Tsm Command
     */
    public TsmCommand getTsmCmd() {
        return tsmCmd;
    }

    @Override
    public void validate() throws TeeException {
        if(tsmCmd == null){
            throw new TeeException("TsmCommand command can not be null",
                    5108);
        }
        // Only CMP_CMD and BINARY have list checks, so REQUEST_SP_STRUCTURE, REQUEST_SP_REGISTER,
        // FINISHED and RETRY pass even with null lists. Elements are validated in list order, and
        // the first failure ends the check.
        switch (tsmCmd) {
            case CMP_CMD:
                if(cmpCmds == null){
                    throw new TeeException("CMP commands can not be null",
                            5108);
                }
                for (CmpCommand cmpCmd : cmpCmds) {
                    cmpCmd.validate();
                }
                break;

            case BINARY:
                if(binaries == null){
                    throw new TeeException("Binaries can not be null",
                            5108);
                }
                for (Binary binary : binaries) {
                    binary.validate();
                }
                break;

            default:
                break;
        }
    }

}
