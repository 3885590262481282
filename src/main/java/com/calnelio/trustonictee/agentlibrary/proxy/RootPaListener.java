/*
 * Callback through which a connected Root PA service interface is delivered.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import com.rootpa.service.remote.api.RootPaService;

public interface RootPaListener {
	
	public abstract void onRootPaConnected(final RootPaService rootpa);

}
