package com.jallazo.inblue.sdk.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.service.ServiceCallback;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Starts and binds {@link InBlueService}, handing it the service provider code and the platform
 * environment, and registers itself for the service's events.
 */
public abstract class InBlueServiceClient implements ServiceCallback {
    protected static final String TAG = "InBlue.Lib";

    protected InBlueService.LocalBinder mService;
    private Context boundContext;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogManager.i(TAG, "onServiceConnected()");
            mService = (InBlueService.LocalBinder) binder;
            try {
                mService.addListener(InBlueServiceClient.this);
            } catch (Exception e) {
                LogManager.e(TAG, "addListener", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogManager.i(TAG, "onServiceDisconnected()");
            mService = null;
        }
    };

    protected void bindService(Context context, String spCode, InBlueLibEnvironment environment) {
        boundContext = context.getApplicationContext();
        Intent intent = new Intent(boundContext, InBlueService.class)
                .putExtra(InBlueService.serviceProviderCodeKey, spCode)
                .putExtra(InBlueService.jallazoPlatformIdKey, String.valueOf(environment));
        boundContext.startService(intent);
        boundContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindService() {
        if (mService != null) {
            try {
                mService.removeListener(this);
            } catch (Exception e) {
                LogManager.e(TAG, "removeListener", e);
            }
        }
        if (boundContext != null) {
            boundContext.unbindService(connection);
            boundContext = null;
        }
        mService = null;
    }

    protected RuntimeException getNotInitializeException() {
        return new IllegalStateException("InBlueLib is not initialized: call init() first");
    }
}
