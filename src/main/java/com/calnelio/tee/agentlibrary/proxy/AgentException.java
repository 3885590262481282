package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;

/**
 * This class represents errors that happen with communication between this lib and the agent.
 */
public class AgentException extends StorageException {

    /**
     * Explicit, so the serialized form does not depend on a compiler-computed default.
     */
    public static final long serialVersionUID = -4579868092028969857L;

    /**
     * Constructor creates an exception and sets a related message.
     */
    public AgentException(String message) {
        super(message);
    }
}
