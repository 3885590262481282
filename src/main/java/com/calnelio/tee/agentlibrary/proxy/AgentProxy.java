package com.calnelio.tee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore;
import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;

import java.util.List;
import java.util.Map;

/**
 * This class acts as a bridge to access the agent's "secure store" to load material.
 */
public final class AgentProxy {

    /**
     * This field is static, so every new AgentProxy rebinds the one shared SecureStore reference.
     * The context argument is not stored.
     */
    public static SecureStore teeAgent;
    public static AgentProxy instance;

    public AgentProxy(Context context) {
        teeAgent = SecureStore.getInstance();
    }

    /**
     * Singleton access.
     */
    public static synchronized AgentProxy getInstance() {
        // Created lazily under the class lock, so concurrent first calls build a single instance.
        if (instance == null) {
            instance = new AgentProxy(AndroidContextResolver.getContext());
        }
        return instance;
    }

    /**
     * Loads all key map for the given keyMapId.
     */
    public Map<Integer, byte[]> getKeyMap(String keyMapId) throws AgentException {
        try {
            return teeAgent.loadAll(keyMapId);
        } catch (StorageException e) {
            // Every StorageException becomes an AgentException carrying only its message. The
            // original exception is not attached as a cause.
            throw new AgentException(e.getMessage());
        }
    }

    /**
     * List available slots in the secure store.
     */
    public List<String> listSlots() throws AgentException {
        try {
            return teeAgent.listIds();
        } catch (StorageException e) {
            throw new AgentException(e.getMessage());
        }
    }

    /**
     * Reads the byte data for the given slot.
     */
    public byte[] readData(String slotName) throws AgentException {
        try {
            return teeAgent.load(slotName);
        } catch (StorageException e) {
            throw new AgentException(e.getMessage());
        }
    }

    /**
     * Loads only one key for the given keyId in the key map.
     */
    public byte[] loadData(String keyMapId, int keyId) throws AgentException {
        try {
            return teeAgent.load(keyMapId,keyId);
        } catch (StorageException e) {
            throw new AgentException(e.getMessage());
        }
    }
}
