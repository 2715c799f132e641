/*
 * Manages one Bluetooth LE device by address and reports its progress to the web page as
 * javascript: calls posted to the WebView's thread. connect schedules connectGatt after 300 ms.
 * The callbacks then run service discovery, initCharacteristics and the notification descriptor
 * write, and that write's success is what the page sees as onConnected. Reads and writes use hex
 * strings and are reported once when requested and again when the device answers. A failed GATT
 * status during discovery or the descriptor write disconnects, and disconnect waits 3 s so that a
 * new connect can cancel it.
 */
package com.ralbetra.x1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.MainWebView;

import java.util.UUID;

class GiraBluetoothDevice {

    private final BluetoothGattCallback mCallback;
    private final MainWebView webView;
    private final BluetoothManager mManager;
    private final Handler mHandler;
    private final String address;
    /**
     * Written by each connection-state callback and read only for logging.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    private BluetoothDevice device;
    private BluetoothGatt mGatt;
    /**
     * Set by initCharacteristics after discovery and cleared when a stale GATT is closed; while
     * they are null, writes report false.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattDescriptor clientCharacteristicDesc;

    private final Object mLock = new Object();

    GiraBluetoothDevice(String address, MainWebView gWebView){
        this.address = address;
        this.webView = gWebView;
        mManager = (BluetoothManager) gWebView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mCallback = new GattCallback();
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // the connect and disconnect runnables run on that thread, and that thread must have a
        // Looper.
        mHandler = new Handler();
    }

    private BluetoothDevice tryGetDevice(BluetoothAdapter adapter) {
        // A null adapter yields a null device, which makes the connect steps return without any
        // page callback.
        return adapter != null
                ? adapter.getRemoteDevice(address)
                : null;
    }

    public String getAddress() {
        return address;
    }

    public void initCharacteristics() {
        if (mGatt == null) {
            return;
        }

        // Runs after a successful discovery. A missing service, characteristic or descriptor
        // throws a NullPointerException, which onServicesDiscovered turns into a disconnect.
        BluetoothGattService gservice = mGatt.getService(GiraBluetoothManager.ServiceUUID);

        writeCharacteristic = gservice.getCharacteristic(GiraBluetoothManager.WriteUUID);
        // The default write type asks for a response, so each write completes through
        // onCharacteristicWrite.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        readCharacteristic = gservice.getCharacteristic(GiraBluetoothManager.ReadUUID);
        // Enable notifications for the read characteristic
        final boolean status = mGatt.setCharacteristicNotification(readCharacteristic, true);
        // Enabling locally is not enough: the device sends notifications only once its client
        // characteristic configuration descriptor is written. The completion of that write in
        // onDescriptorWrite is what signals connected.
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(descriptor);
        // A failed local registration is only logged; the descriptor write has already been
        // issued.
        if(!status) {
            Log.d("GiraBluetoothManager", "setting characteristic notification failed");
        }
    }

    private final Runnable runnableDisconnect = new Runnable() {
        @Override
        public void run() {
            doDisconnect();
        }
    };

    private void doConnect() {
        // Clearing both pending runnables first lets a connect cancel a disconnect still waiting
        // out its 3 s, and repeated connects collapse into one.
        mHandler.removeCallbacks(runnableDisconnect);
        mHandler.removeCallbacks(runnableConnect);

        device = tryGetDevice(GiraBluetoothManager.tryGetAdapter(webView.getContext()));
        if(device == null) {
            return;
        }
        int state = mManager.getConnectionState(device, BluetoothProfile.GATT);
        // With a live connection only discovery is rerun, which again ends in onDescriptorWrite
        // and a fresh onConnected.
        if (mGatt != null && state == BluetoothProfile.STATE_CONNECTED){
            mGatt.discoverServices();
        } else {
            if(mGatt != null) {
                // A stale GATT is closed and its characteristics dropped so that writes cannot
                // reach the old connection.
                mGatt.close();
                writeCharacteristic = null;
                readCharacteristic = null;
                mGatt = null;
            }
            // The new attempt runs 300 ms later on the handler's thread.
            mHandler.postDelayed(runnableConnect, 300);
        }
    }

    private final Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {

            BluetoothAdapter adapter = GiraBluetoothManager.tryGetAdapter(webView.getContext());
            device = tryGetDevice(adapter);

            if(device == null) {
                return;
            }

            // With autoConnect false, the stack makes a direct connection attempt rather than
            // waiting for the device to come into range.
            mGatt = device.connectGatt(webView.getContext(), false, mCallback);
        }
    };

    public void notifyConnected() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The address is wrapped in double quotes to form a script string literal.
                String args = "\"" + address + "\"";
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onConnected(" + args + ")");
            }
        });
    }

    public void notifyDisconnected(final String reason) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Arguments are the address, then the reason, both as string literals.
                String args = "\"" + address + "\", \"" + reason + "\"";
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onDisconnected(" + args + ")");
            }
        });
    }

    private void doDisconnect(String reason){
        if(mGatt != null) {
            // Without a GATT nothing happens and the page is not told; with one, the page is told
            // at once, before the stack reports the disconnect through its callback.
            mGatt.disconnect();
            notifyDisconnected(reason);
        }
    }

    private void doDisconnect() {
        doDisconnect("app initiated disconnect");
    }

    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mConnectionState = newState;
            Log.d("GiraBluetoothManager", "connection state changed to " + mConnectionState + "with status:" + status);
            switch (newState) {
                case BluetoothGatt.STATE_DISCONNECTED:
                    Log.d("GiraBluetoothManager", "notify gatt disconnect. " + address);
                    // The disconnect status is passed on inside the reason text.
                    notifyDisconnected("disconnected with status " + status);
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    Log.d("GiraBluetoothManager", "notify gatt connecting. " + address);
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    // Discovery starts as soon as the link is up; the rest of the setup follows
                    // from onServicesDiscovered.
                    gatt.discoverServices();
                    Log.d("GiraBluetoothManager", "notify gatt connected. " + address);
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    Log.d("GiraBluetoothManager", "notify gatt disconnecting. " + address);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            valueReadOrNotified(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("GiraBluetoothManager", "write returned " + status + ". Data is " + BytesUtil.bytesToHex(characteristic.getValue()));
            // The value is the characteristic's current bytes as hex, reported with a success flag
            // and the raw status.
            final String value = BytesUtil.bytesToHex(characteristic.getValue());
            webView.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = (status == BluetoothGatt.GATT_SUCCESS);
                    String args = "\"" + address + "\", \"" + value + "\"";
                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueWrite(" + args + ", " + success + ", " + status + ")");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Characteristics are set up only on success; handleGattStatus then
                    // disconnects on any other status.
                    initCharacteristics();
                }
                handleGattStatus(status);
                Log.d("GiraBluetoothManager", "info: onServicesDiscovered-with status:" + status);
            }
            catch (NullPointerException e)
            {
                // Reached when setup hits a missing service, characteristic or descriptor; the
                // device is then disconnected with this reason.
                Log.d("GiraBluetoothManager", "info: Gatt threw NullPointer");
                doDisconnect("Gatt threw NullPointer");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != null) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    UUID uuid = descriptor.getUuid();
                    // Only a successful write to the configuration descriptor counts as connected;
                    // a failed descriptor write disconnects through handleGattStatus.
                    if (uuid.equals(GiraBluetoothManager.ClientCharacteristicConfigUUID)) {
                        notifyConnected();
                    }
                }
            }
            handleGattStatus(status);
            Log.d("GiraBluetoothManager", "info: onDescriptorWrite-with status:" + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("GiraBluetoothManager", "characteristic changed " + BytesUtil.bytesToHex(characteristic.getValue()));
            // Notifications carry no status, so they go through the read path as successes and
            // reach the page through the same onValueRead call as read replies.
            valueReadOrNotified(characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    }

    private void handleGattStatus(int status) {
        if(status != BluetoothGatt.GATT_SUCCESS) {
            doDisconnect("app initiated disconnect. Reason is invalid GATT state: " + status);
        }
    }

    public void valueReadOrNotified(BluetoothGattCharacteristic characteristic, final int status) {
        final boolean success = (status == BluetoothGatt.GATT_SUCCESS);
        final String value = BytesUtil.bytesToHex(characteristic.getValue());
        webView.post(new Runnable() {
            @Override
            public void run() {
                String args = "\"" + address + "\", \"" + value + "\"";
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueRead(" + args + ", " + success + ")");
                Log.d("GiraBluetoothManager", "read " + value + " with status " + status);
            }
        });
    }

    private void sendWriteRequestNow(final String payload) {
        // The write is tried only when both a GATT and the write characteristic exist; otherwise
        // false is reported without touching the device.
        boolean writeSuccess = false;
        if(mGatt != null && writeCharacteristic != null)
        {
            writeCharacteristic.setValue(BytesUtil.hexStringToByteArray(payload));
            // The return value only says the request was queued; the device's answer arrives later
            // in onCharacteristicWrite.
            writeSuccess = mGatt.writeCharacteristic(writeCharacteristic);
            Log.d("GiraBluetoothManager", "write send returned " + writeSuccess + ". Data is " + payload);
        }

        final String writeSuccessString = writeSuccess ? "true" : "false";
        final String args = "\"" + address + "\", \"" + payload + "\", " + writeSuccessString;
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueWriteSent(" + args + ")");
            }
        });
    }

    private void sendReadRequestNow() {
        boolean readSuccess = false;
        if(mGatt != null) {
            try {
                // A NullPointerException from the read call is caught, and the result is then
                // reported as false.
                readSuccess = mGatt.readCharacteristic(readCharacteristic);
            }
            catch (NullPointerException e)
            {
                Log.d("GiraBluetoothManager", "info: Gatt threw NullPointer");
            }
        }
        final String readSuccessString = readSuccess ? "true" : "false";
        final String args = "\"" + address + "\", " + readSuccessString;
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onValueReadSent(" + args + ")");
            }
        });
    }

    public void sendWriteRequest(String payload) {
        sendWriteRequestNow(payload);
    }

    public void sendReadRequest() {
        sendReadRequestNow();
    }

    public void connect() {
        doConnect();
    }

    public void disconnect() {
        // Each call restarts the 3 s timer, and connect cancels it, so a disconnect takes effect
        // only if no connect follows within 3 s.
        mHandler.removeCallbacks(runnableDisconnect);
        mHandler.postDelayed(runnableDisconnect, 3000);
    }

    public void close() {
        // Releases the GATT client without a page callback; a later connect builds a new one.
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }
}
