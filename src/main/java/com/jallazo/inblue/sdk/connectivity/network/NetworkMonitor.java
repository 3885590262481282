package com.jallazo.inblue.sdk.connectivity.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Tells the listener when the device gets or loses its network, and whether internet and Bluetooth
 * are available now.
 */
public class NetworkMonitor {

    public interface NetworkListener {
        void onNetworkLost();

        void onNetworkAvailable();
    }

    private final Context context;
    private final ConnectivityManager connectivityManager;

    public NetworkMonitor(Context context, final NetworkListener listener) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    listener.onNetworkAvailable();
                }

                @Override
                public void onLost(Network network) {
                    listener.onNetworkLost();
                }
            });
        }
    }

    public boolean isInternetEnabled() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
