package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;

/**
 * This class defines the state during provisioning.
 * It can be used to listen to progress updates.
 */
public enum ProvisioningState {
	INSTANCE;
	/** The error transmitted if provisioning fails. */
	public transient int errorCode = -1;
	/** True if the provisioning finished. */
	public transient boolean finished;
	/** True if provisioning is active. */
	public boolean active = false;
	/** The status of the provisioning. */
	public transient Status status = Status.SUCCESS;
	
	
	/** Log tag. */
	public static final String TAG = "ProvisioningReceiver";
	
	/** Indicates that no error was transmitted. */
	public static final int UNSET_ERROR = -1;
	
	/** The receiver registered last, or null if none is registered. */
	private transient ProgressReceiver registeredReceiver;
	/** The context the last receiver was registered with. */
	private transient Context registeredContext;
	
	/**
	 * Registers a broadcast receiver for the android os. It will call the provided callback.
	 * 
	 * @param context  The context where the receiver should be registered.
	 * @param listener This object gets notified of the progress updates.
	 */
	public void registerProgressListener(Context context, ProgressListener listener) {
		if (registeredReceiver != null) {
			try {
				registeredContext.unregisterReceiver(registeredReceiver);
			} catch (IllegalArgumentException e) {
				// The receiver was already unregistered together with its context.
			}
			registeredReceiver = null;
			registeredContext = null;
		}
		ProgressReceiver progressReceiver = new ProgressReceiver(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE");
		filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_FINISHED");
		filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_ERROR");
		context.registerReceiver(progressReceiver, filter);
		registeredReceiver = progressReceiver;
		registeredContext = context;
	}

	/** 
	 * The broad cast receiver is registered by the Android framework and receives
	 * provisioning broadcasts from RootPA.
	 */
	
	public class ProgressReceiver extends BroadcastReceiver {
		
		/** Used for calling the callback for progress updates. */
		public final transient ProgressListener listener;
		
		/**
		 * Sets the callback method.
		 * @param listener The callback function.
		 */
		public ProgressReceiver(ProgressListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if(DebugConfig.debugEnabled){
				Log.d(TAG, "Thread:"+Thread.currentThread().getName());
				Log.d(TAG, "Received progress update intent from RootPA.");
			}

			String action = intent.getAction();
			if (action.equals("com.gd.mobicore.pa.service.PROVISIONING_FINISHED")) {
				finished = true;
				if (errorCode == UNSET_ERROR) {
					status = Status.SUCCESS;
				} else {
					status = Status.FAILED;
				}
				if (listener != null && active == true) {
					listener.onProgress(1000);
				}
			} else if(action.equals("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE")) {
				int progress = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);
				if (listener != null && active == true) {
					listener.onProgress(progress);
				}
			} else if(action.equals("com.gd.mobicore.pa.service.PROVISIONING_ERROR")) {
				finished = true;
				status = Status.FAILED;
				errorCode = intent.getIntExtra("com.gd.mobicore.pa.ifc.Error", UNSET_ERROR);
				if(DebugConfig.debugEnabled) Log.e(TAG, "Provisioning Progress: RootPA returned error "+getErrorCode()+'.');
			}
		}
	}

	private ProvisioningState() {		
	
	}
	
	public interface ProgressListener {
		
		/**
		 * This method will be called on every progress update.
		 * @param progress The progress state reported by RootPA,
		 * or 1000 when provisioning finished.
		 */
		void onProgress(int progress);
	}

	

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isFinished() {
		return finished;
	}

	public Status getStatus() {
		return status;
	}
	
	/** Type of status allowed. */
	public enum Status {
		SUCCESS,
		FAILED
	}
	
	/** Called before provisioning is started. */
	public synchronized void begin() {
		this.active = true;
		this.errorCode = UNSET_ERROR;
	}
	
	
	/** Called after provisioning finished. */
	public synchronized void end() {
		this.finished = false;
		this.active = false;
	}
}
