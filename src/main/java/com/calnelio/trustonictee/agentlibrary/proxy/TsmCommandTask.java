/*
 * Callable that runs a batch of TSM commands in the Root PA. call delegates to execute, which
 * converts the commands to Root PA structures. It then sends them with the device UID and passes
 * the caller's responses list to the remote call.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.os.RemoteException;
import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.util.DeviceInfo;
import com.rootpa.service.remote.api.RootPaService;
import com.client.secure.rootpa.data.SessionResult;

import java.util.List;
import java.util.concurrent.Callable;

public final class TsmCommandTask implements Callable {

	public final RootPaService processor;

	public final List commands;

	public final List responses;

	public TsmCommandTask(final List commands, final RootPaService processor,
			final List responses) {
		super();
		this.commands = commands;
		this.processor = processor;
		this.responses = responses;
	}	

	@Override
	public Object call() throws RemoteException {
		return execute();
	}
	
	/**
	 * Converts the commands and runs them in the Root PA.
	 * @return {@link SessionResult} of the command session
	 */
	public SessionResult execute() throws RemoteException {
		final List commandList = com.calnelio.trustonictee.agentlibrary.proxy.protocol.ProtocolConverter.toSpStructures(commands);
		// responses is read by size after the call, so executeCommands is relied on to fill it; a
		// RemoteException propagates out through call.
		final SessionResult sessionResult = processor.executeCommands(DeviceInfo.getUid(), 
				commandList, responses);

		if (DebugConfig.debugEnabled)
			Log.i("TsmCommandProcessor", "Total of " + responses.size() + " response(s) to send.");

		return sessionResult;
	}
}
