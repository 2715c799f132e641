/*
 * Reports connectivity and Bluetooth adapter changes as the broadcast "networkChange" for as long
 * as register is in effect. One receiver handles both system actions: a Bluetooth state change
 * becomes TYPE_BLUETOOTH with status 1 for on and 0 for off, and any other action becomes
 * TYPE_CONNECTIVITY with the status from getConnectivityStatus. The registered flag lets register
 * and unregister be called repeatedly without registering the receiver twice or unregistering it
 * when it is not registered, which would throw.
 */
package com.ralbetra.x1.network;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity and the Bluetooth adapter while registered and reports each change as the
 * broadcast "networkChange" with the int extras "type" and "status".
 */
public class NetworkUtil {
    public static final int TYPE_BLUETOOTH = 1;
    public static final int TYPE_CONNECTIVITY = 2;

    /** Connectivity status: no network, Wi-Fi (or Ethernet), mobile. Bluetooth status: off, on. */
    public static final int STATUS_NOT_CONNECTED = 0;
    public static final int STATUS_WIFI = 1;
    public static final int STATUS_MOBILE = 2;

    private final Context context;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The transitional states TURNING_ON and TURNING_OFF, and a missing extra read as
                // ERROR, send nothing.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    sendChange(TYPE_BLUETOOTH, state == BluetoothAdapter.STATE_ON ? 1 : 0);
                }
            } else {
                // The filter holds only the connectivity action besides the Bluetooth one, so
                // everything else here is a connectivity change; the status is read fresh from the
                // system rather than from the intent.
                sendChange(TYPE_CONNECTIVITY, getConnectivityStatus(context));
            }
        }
    };

    public NetworkUtil(Context context) {
        this.context = context;
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, and a network that is still connecting all
        // count as not connected.
        if (info == null || !info.isConnected()) {
            return STATUS_NOT_CONNECTED;
        }
        // Any connected type other than mobile, such as Wi-Fi or Ethernet, counts as STATUS_WIFI.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? STATUS_MOBILE : STATUS_WIFI;
    }

    public static void askUserForEnableBt(Activity activity) {
        // Shows the system request to turn Bluetooth on; no result is awaited here, and the
        // receiver reports the change if the user agrees while registered.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    private void sendChange(int type, int status) {
        // The intent names no package or component, so it goes out as an ordinary broadcast to any
        // receiver of this action.
        Intent intent = new Intent("networkChange");
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
