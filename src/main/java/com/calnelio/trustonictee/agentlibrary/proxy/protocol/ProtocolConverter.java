package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.client.secure.rootpa.data.FlaggedBuffer;
import com.tee.client.se.model.SeResponse;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which will be used to convert the structures between PA and SE
 */
public final class ProtocolConverter {

    /**
     * to CMP responses
     *
     * @param cmpCmds list of commands as sent by TSM PA
     * @param cmds each response from SE
     * @return the list of responses
     */
    public static List<CmpResponse> toCmpResponses(List<CmpCommand> cmpCmds, List<SeResponse> cmds) {
        // Pairs responses with commands by index: response i gets the id of cmpCmds.get(i). So
        // cmpCmds must be non-null and at least as long as cmds. A null SeResponse yields a null
        // entry, which keeps positions aligned.
        List<CmpResponse> cmpResp = new ArrayList<CmpResponse>();
        // Null in, null out; an empty list gives an empty result.
        if (cmds == null) {
            return null;
        } else {
            for (int i = 0; i < cmds.size(); i++) {
                SeResponse ispResp = cmds.get(i);
                cmpResp.add(ProtocolConverter.toCmpResponse(cmpCmds.get(i).getId(), ispResp));
            }
        }
        return cmpResp;
    }

    /**
     * to SP structure
     *
     * @param cmds list of commands
     * @return list of structures
     */
    public static List<FlaggedBuffer> toSpStructures(List<CmpCommand> cmds) {
        if (cmds == null) {
            return null;
        }
        List<FlaggedBuffer> spStructures = new ArrayList<FlaggedBuffer>();
        // Order is preserved, and a null command becomes a null entry.
        for (CmpCommand ispCmd : cmds) {
            spStructures.add(ProtocolConverter.toSpStructure(ispCmd));
        }
        return spStructures;
    }

    /**
     * to SP structure
     *
     * @param ispCmd the CMP command
     * @return the sp structure
     */
    public static FlaggedBuffer toSpStructure(CmpCommand ispCmd) {
        if (ispCmd == null) {
            return null;
        }
        // Only the content is carried over; the command id is dropped.
        return new FlaggedBuffer(ispCmd.getContent());
    }

    /**
     * to cmp response
     *
     * @param cmdId the command id
     * @param iCmpRsp the command response
     * @return the CMP response
     */
    public static CmpResponse toCmpResponse(int cmdId, SeResponse iCmpRsp) {
        if (iCmpRsp == null) {
            return null;
        }
        // Attaches the given id to the raw response data.
        return new CmpResponse(cmdId, iCmpRsp.getData());
    }
}
