/*
 * Binds to the Root PA provisioning service, tracks whether the binder is usable, and reads device
 * identity and version data through it. bindRootPa starts the bind and blocks for up to one
 * second. When the system then calls onServiceConnected, the interface is stored through
 * onRootPaConnected, bound is set, and wakeWaiters releases that wait. getDeviceInfo polls the
 * same bound flag before it uses rootPa, and both unbindRootPa and a disconnect clear the flag.
 * setContext must be called before binding, unbinding or any call that reads the context field.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.DeviceInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TrustonicVersion;
import com.rootpa.service.remote.api.RootPaService;
import com.client.secure.rootpa.data.Suid;
import com.rootpa.service.remote.api.VersionInfo;

public class RootPaConnection implements ServiceConnection,RootPaListener{
	
	public static final String TAG = "AbstractConnection";
	
	public transient Context context;

	public transient RootPaService rootPa;

	/**
	 * Written by the binder callbacks and by unbindRootPa, and read by polling threads in
	 * getDeviceInfo and isConnected; volatile makes those writes visible without holding a lock.
	 */
	public transient volatile boolean bound;
	
	public static RootPaConnection instance;
	
	public RootPaConnection() {
		this.bound = false;
	}
	
	public static synchronized RootPaConnection getInstance() {
		if (instance == null) {
			instance = new RootPaConnection();
		}
		return instance;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (DebugConfig.debugEnabled)
			Log.e(TAG, "Service connection connected!");
		// The raw binder is turned into the AIDL proxy and stored before waiters are woken, so a
		// woken caller already sees rootPa and bound set.
		onRootPaConnected(RootPaService.Stub.asInterface(service));
		wakeWaiters();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (DebugConfig.debugEnabled)
			Log.e(TAG, "Service connection disconnected!");
		// Only the flag is cleared and rootPa keeps its last value, so callers check bound rather
		// than testing rootPa for null.
		this.bound = false;
	}

	public void wakeWaiters() {
		synchronized (this) {
			// notify wakes at most one thread waiting on this object, such as the wait in
			// bindRootPa.
			notify();
		}
	}

	public RootPaService getRootPa() {
		return rootPa;
	}

	public void bindRootPa(String nameSE) {
		final Intent intent = new Intent(
				"com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
		intent.setClassName("com.gd.mobicore.pa",
				"com.gd.mobicore.pa.service.ProvisioningService");
		// The SE name is sent as bytes in the platform default charset.
		intent.putExtra("SE", nameSE.getBytes());

		if (DebugConfig.debugEnabled) {
			intent.putExtra("LOG", 3);
			Log.w(TAG, "Binding to Root PA");
		}

		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// wait up to one second for onServiceConnected
		synchronized (this) {
			try {
				Log.d(TAG,"Wait for 1s to bind rootPa ");
				// Returns when notified or after 1000 ms, whichever comes first; a timeout is not
				// reported, so callers check isConnected or rely on the polling in getDeviceInfo.
				wait(1000);
			} catch (InterruptedException e) {
				if (DebugConfig.debugEnabled) {
					Log.w(TAG, "Wait interrupted", e);
				}
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public DeviceInfo getDeviceInfo(Context context) throws TeeException {
		 
		try {
		
			int counter = 0;
			// Polls at most four times with 500 ms sleeps, about two seconds in all: counter
			// values 0 to 3 sleep, and value 4 breaks out; an interrupted sleep still counts as
			// one attempt.
			while(!this.bound)
			{
				if (counter++ < 4) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					
					if (DebugConfig.debugEnabled) {
						Log.i(TAG, "exception" + e.getMessage());
					}
				}
				}
				else
				{
					break;
				}
			}

			// Reached either after a poll that found the connection or after the fifth check found
			// none, which gives error 5201.
			if (!this.bound) {
				throw new TeeException(
						"Connection to the Root PA service has not been established",
						5201);
			}

			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setImei(com.calnelio.tee.agentlibrary.util.DeviceInfo.getDeviceId(context));

			deviceInfo.setAvailableSpace(com.calnelio.tee.agentlibrary.util.DeviceInfo.getAvailableStorage());

			Suid suid = new Suid();
			// The Suid is an out-parameter filled by the remote call, and only the returned status
			// decides success.
			if (!rootPa.getSuid(suid).isOk()) {
				throw new TeeException(
						"Failed to retrieve version from Root PA",
						5204);
			}
			
			deviceInfo.setSuid(suid.getSuid());

			VersionInfo version = new VersionInfo();
			// the version is optional; it is only set when the Root PA returns it
			if (rootPa.getVersion(version).isOk()) {
				TrustonicVersion trustonicVersion = new TrustonicVersion();
				Bundle b = version.getBundle();
				// Bundle.getInt gives 0 for any key the Root PA left out.
				trustonicVersion.setCmp(b.getInt("CMP"));
				trustonicVersion.setCont(b.getInt("CONT"));
				trustonicVersion.setDrapi(b.getInt("DRAPI"));
				trustonicVersion.setMcconf(b.getInt("MCCONF"));
				trustonicVersion.setMci(b.getInt("MCI"));
				trustonicVersion.setMclf(b.getInt("MCLF"));
				trustonicVersion.setSo(b.getInt("SO"));
				trustonicVersion.setTag(b.getInt("TAG"));
				trustonicVersion.setTag1all(b.getInt("TAG1ALL"));
				trustonicVersion.setTlapi(b.getInt("TLAPI"));
				deviceInfo.setTrustonicVersion(trustonicVersion);
			}

			
			return deviceInfo;
		} catch (RemoteException e) {
			throw new TeeException("Failed to retrieve version from Root PA",
					5204, e);
		}
	}
	
	public boolean isConnected() {
		return bound;
	}
	
	@Override
	public void onRootPaConnected(RootPaService rootpa) {
		this.rootPa = rootpa;
		this.bound = true;

		if (DebugConfig.debugEnabled) {
			Log.d(TAG, "Connected to Root PA service");
			try {
				// Only in debug builds, device info is read right after connecting and logged, and
				// a failure is logged instead of being thrown.
				DeviceInfo deviceInfo = getDeviceInfo(context);
				Log.i(TAG, "DeviceInfo:");
				Log.d(TAG, deviceInfo.toString());
			} catch (TeeException e) {
				Log.w(TAG, "Failed to get version in Root PA", e);
			}
		}
	}
	
    public void unbindRootPa() {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException exception) {
            if (DebugConfig.debugEnabled) {
                Log.w(TAG, "Failed to unbind from RootPA service");
            }
        }
        // Cleared even when unbindService rejected the connection as not bound.
        this.bound = false;
    }

}
