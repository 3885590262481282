package com.calnelio.trustonictee.agentlibrary.proxy;

import android.os.RemoteException;
import android.util.Log;

import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.ProtocolConverter;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpStructure;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.Trustlet;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TsmRequest;
import com.client.secure.rootpa.data.LockState;
import com.client.secure.rootpa.data.ProvisionState;
import com.client.secure.rootpa.data.SessionResult;
import com.rootpa.service.remote.api.RootPaService;
import com.tee.client.se.model.SeResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs one TSM command of the Trustonic session and builds the request that answers it: CMP
 * commands go to the Root PA, binaries into the secure store, the SP structure and the SP
 * registration come from and go to the stored SP id and trustlets.
 */
public final class RequestDispatcher {

    public static final String TAG = "RequestDispatcher";

    private RequestDispatcher() {
    }

    /**
     * @return the CONTINUE request answering the command, or null when there is nothing new to
     *         send (RETRY after its wait), so the caller sends its previous request again
     */
    public static SpPaRequest dispatch(TsmRequest tsmRequest, RootPaService rootPa, SpPaResponse response,
                                       long sir, String serviceVersion, Notification notification)
            throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "TSM command: " + tsmRequest.getTsmCmd());
        }
        switch (tsmRequest.getTsmCmd()) {
            case CMP_CMD:
                return executeCommands(tsmRequest, rootPa, sir, serviceVersion, notification);
            case BINARY:
                notification.notifyProgress(ProgressState.DOWNLOADING_SM_BINS);
                storeBinaries(tsmRequest.getBinaries());
                return SpPaRequestFactory.createContinueRequest(sir, SpPaRequestFactory.ErrorCodes.NO_ERROR);
            case REQUEST_SP_STRUCTURE:
                return SpPaRequestFactory.createContinueRequest(sir, spStructure(tsmRequest.getSpID()),
                        SpPaRequestFactory.ErrorCodes.NO_ERROR);
            case REQUEST_SP_REGISTER:
                Utils.setSpId(tsmRequest.getSpID());
                return SpPaRequestFactory.createContinueRequest(sir, SpPaRequestFactory.ErrorCodes.NO_ERROR);
            case RETRY:
                try {
                    Thread.sleep(tsmRequest.getNextRetry());
                } catch (InterruptedException e) {
                    throw new TeeException("Delay interrupted", 5104, e);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The Root PA answers each command with one response; a failed run ends the session with
     * 5202, a broken binder with 5204. The service version is kept once the commands ran.
     */
    private static SpPaRequest executeCommands(TsmRequest tsmRequest, RootPaService rootPa, long sir,
                                               String serviceVersion, Notification notification)
            throws TeeException {
        if (rootPa == null) {
            throw new TeeException("Root PA service is not ready", 5201);
        }
        notification.notifyProgress(ProgressState.EXECUTING_SM_CMDS);
        List<SeResponse> responses = new ArrayList<SeResponse>();
        SessionResult result;
        try {
            result = new TsmCommandTask(tsmRequest.getCmpCmds(), rootPa, responses).execute();
        } catch (RemoteException e) {
            throw new TeeException("Failed to execute commands in Root PA", 5204, e);
        }
        if (result == null || !result.isSuccess()) {
            Utils.clearCachedServiceVersion();
            throw new TeeException("Root PA failed to execute the commands", 5202);
        }
        if (serviceVersion != null) {
            Utils.setServiceVersion(serviceVersion, true);
        }
        return SpPaRequestFactory.createContinueRequest(sir,
                ProtocolConverter.toCmpResponses(tsmRequest.getCmpCmds(), responses),
                SpPaRequestFactory.ErrorCodes.NO_ERROR);
    }

    private static void storeBinaries(List<Binary> binaries) throws TeeException {
        SecureStore store = SecureStore.getInstance();
        try {
            for (Binary binary : binaries) {
                UUID id = toUuid(binary.getUuid());
                if (binary.getType() == Binary.Type.TRUSTLET_BINARY) {
                    store.store(id, binary.getData());
                } else {
                    store.store(id, binary.getPid(), binary.getData());
                }
            }
        } catch (StorageException e) {
            throw new TeeException("Failed to store binary", 5203, e);
        }
    }

    /** The SP is registered once its id is stored; its trustlets are the stored ones. */
    private static SpStructure spStructure(int spId) throws TeeException {
        SpStructure structure = new SpStructure(
                Utils.getSpId() == spId ? LockState.REGISTERED : LockState.DOES_NOT_EXIST, spId);
        try {
            for (String id : SecureStore.getInstance().listIds()) {
                structure.addTaStructure(new Trustlet(ProvisionState.REGISTERED,
                        HexStringHelper.hexaToBytes(id.replace("-", ""))));
            }
        } catch (StorageException e) {
            throw new TeeException("Failed to read the secure store", 5203, e);
        }
        return structure;
    }

    private static UUID toUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
