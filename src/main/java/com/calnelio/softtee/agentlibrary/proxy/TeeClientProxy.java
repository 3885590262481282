/*
 * Wraps one process-wide TeeClientConnector behind a lazily built singleton, forwarding each call
 * to a connector method and returning its result unchanged, though several wrapper names differ
 * from the connector methods they call. It also keeps a command counter that TsmCommandProcessor
 * raises once per CMP request, and builds the protocol DeviceInfo from device data plus the
 * connector's TEE id.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.softtee.agentlibrary.proxy.protocol.DeviceInfo;
import com.calnelio.softtee.teecconnector.TeeClientConnector;
import com.calnelio.tee.agentlibrary.TeeException;

public class TeeClientProxy {
	
    public static TeeClientProxy instance = null;
    
    public int commandCount = 0;
	
	public static TeeClientConnector connector = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; connector is assigned
     * only here, so every other method needs getInstance to have run first.
     */
    public static synchronized TeeClientProxy getInstance() {
        if (instance == null) {
            instance = new TeeClientProxy();
            connector = TeeClientConnector.getInstance();
        }
        return instance;
    }

    public void disconnect() {
    	connector.clearStorageOnFailure();
	}

    public byte[] getSessionData () {
    	return connector.getLotaCommand();
    	
    }

    public long getTimestamp () {
    	return connector.initializeContext();
    	
    }

	public int getCommandCount() {
		return commandCount;
	}


	public byte[] getSuidBytes() {
		return connector.getTeeId();
	}

	public long getAvailableSpace() {
		return connector.openSession();
	}

	public void closeSession() {
		connector.finalizeContext();
		
	}

    public int sendByte(byte content) {
    	return connector.setDebugLogLevel(content);
    }
    
    public int sendBuffer(byte[] content) {
    	return connector.getTaStatus(content);
    	
    }


	public void setCommandCount(int commandCount) {
		this.commandCount = commandCount;
	}
	
	/**
	 * The whole array is sent with its length passed explicitly, so content must be non-null.
	 */
	public byte[] transmit(byte[] content) {
		return connector.transmit(content, content.length);
	}

	public void release() {
		connector.closeSession();	
	}

	public int getLastStatus() {
		return connector.getDeviceRootedStatus();
	}

	/**
	 * The card content state that getCurrentCRS reports. The connector has no command of its own
	 * for it, so this is the device status that getLastStatus reads.
	 */
	public int getCurrentCardContentStructure() {
		return getLastStatus();
	}

	/**
	 * IMEI and storage come from the util DeviceInfo helper rather than from getAvailableSpace. A
	 * null TEE id raises TeeException 5204 after those fields are already filled, while a non-null
	 * one is stored as hex by setSuid.
	 */
	public DeviceInfo createDeviceInfo(Context context)
			throws TeeException {
		DeviceInfo dev = new DeviceInfo();
		dev.setImei(com.calnelio.tee.agentlibrary.util.DeviceInfo.getDeviceId(context));
		dev.setAvailableSpace(com.calnelio.tee.agentlibrary.util.DeviceInfo.getAvailableStorage());
		byte[] suidBytes = getSuidBytes();
		if (suidBytes == null) {
			throw new TeeException(
			        "Failed to retrieve version from Root PA", 
			        5204);
		}
		dev.setSuid(suidBytes);
		return dev;
	}
}
