/*
 * Server's instruction to the agent, carried in a BsaResponse: a command (BINARY, FINISHED or
 * RETRY), an spID, a nextRetry value and a list of binaries. validate requires a command and, for
 * BINARY only, a non-null list whose entries each pass Binary.validate; FINISHED and RETRY pass
 * whatever the other fields hold.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

import java.util.List;

/**
 * KpsRequest represents the request sent by the bootstrap server to the bootstrap agent
 * 
 */
public class KpsRequest implements Validatable {

    public enum KpsCommand {
        BINARY, FINISHED, RETRY
    }

    public final KpsCommand kpsCmd;
    public final int spID;
    public final int nextRetry;
    public final List<Binary> binaries;

    public KpsRequest(final KpsCommand kpsCmd, final int spID, final int nextRetry,
            final List<Binary> binaries) {
        this.kpsCmd = kpsCmd;
        this.spID = spID;
        this.nextRetry = nextRetry;
        this.binaries = binaries;
    }

    public List<Binary> getBinaries() {
        return binaries;
    }

    public KpsCommand getKpsCmd() {
        return kpsCmd;
    }

    public int getNextRetry() {
        return nextRetry;
    }

    public int getSpID() {
        return spID;
    }

    @Override
    public void validate() throws BsaException {
        if (this.kpsCmd == null) {
            throw new BsaException("TsmCommand command can not be null", 5108);
        }

        switch (this.kpsCmd) {
            // BINARY requires a binaries list, each entry of which must be valid
            case BINARY:
                if (this.binaries == null) {
                    throw new BsaException("Binaries can not be null", 5108);
                }
                // An empty list passes; the first invalid binary stops the loop with its 5108
                // exception, and a null element throws NullPointerException.
                for (Binary binaray : binaries) {
                    binaray.validate();
                }
                break;
        }
    }
}
