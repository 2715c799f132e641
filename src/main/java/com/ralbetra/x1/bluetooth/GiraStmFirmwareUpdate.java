/*
 * Puts a BLE device into a state ready for firmware upload. It connects over GATT, discovers a
 * fixed service, enables notifications on its control point, writes one command, and reports to an
 * IStmFirmwareReady callback whether the notified reply matches the expected value. The calling
 * thread waits on a shared lock while GATT callbacks update mConnectionState and _error and wake
 * it through notifyThread. A failed connection or discovery is retried once after a teardown.
 * Success or failure of the command itself is reported asynchronously from
 * onCharacteristicChanged, after run has returned; the teardown that follows runs on a thread of
 * its own, because the disconnect callback it waits for comes on the callback thread.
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
import android.util.Log;
import android.webkit.WebView;

import com.ralbetra.x1.BytesUtil;

import java.lang.reflect.Method;
import java.util.UUID;

public class GiraStmFirmwareUpdate {

    private String TAG = GiraStmFirmwareUpdate.class.getSimpleName();

    /**
     * Extended error codes. Status codes received in the GATT callbacks are combined with
     * the connection masks to tell where the error occurred.
     */
    @SuppressWarnings("unused")
    public static final int ERROR_MASK = 0x1000, // 4096
            ERROR_DEVICE_DISCONNECTED = ERROR_MASK | 0x000, // 4096
            ERROR_SERVICE_DISCOVERY_NOT_STARTED = ERROR_MASK | 0x005, // 4101
            ERROR_BLUETOOTH_DISABLED = ERROR_MASK | 0x00A, // 4106
            ERROR_CONNECTION_MASK = 0x4000, // to recognise if is a connection state error or service discovery
            ERROR_CONNECTION_STATE_MASK = 0x8000;

    /**
     * Connection states are negative except DISCONNECTED (0); only equality checks are made, never
     * ordering. connect keeps waiting while the state is CONNECTING or CONNECTED.
     */
    protected static final int STATE_CLOSED = -5;
    protected static final int STATE_DISCONNECTING = -4;
    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = -1;
    protected static final int STATE_CONNECTED = -2;
    protected static final int STATE_CONNECTED_AND_READY = -3;

    /**
     * Written by GATT callback threads and read by the thread blocked in connect, disconnect or
     * runInternal.
     */
    private int mConnectionState;
    /**
     * Zero means no error. Any nonzero value ends every wait loop, and runInternal retries on a
     * positive value.
     */
    private int _error;
    /**
     * Counts retries; runInternal allows exactly one.
     */
    private int _extraAttempt = 0;
    private String _address;
    private WebView _webView;
    private BluetoothAdapter _blAdapter;
    private BluetoothGattCharacteristic _controlPointCharacteristic;
    private IStmFirmwareReady _readyCallback;
    private static final UUID DEFAULT_DFU_SERVICE_UUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    private static final UUID DEFAULT_DFU_CONTROL_POINT_UUID = new UUID(-8157989241631715488L, -6937650605005804976L);
    /**
     * Monitor for all waits in this class; notifyThread wakes every waiter, and each loop rechecks
     * its condition.
     */
    private final Object _lock = new Object();
    private boolean _isReported = false;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Only a successful connection goes on to discovery; every other path records its
            // state or error and wakes the waiting thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server");
                    mConnectionState = STATE_CONNECTED;

                    // proceed with service discovery
                    final BluetoothDevice device = gatt.getDevice();
                    final int bondState = device.getBondState();

                    // Bonded devices may send a Service Changed indication right after connecting,
                    // so give it some time before discovering the services.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "Waiting 1600 ms for a possible Service Changed indication...");
                        // Blocks the callback thread for up to 1600 ms; a notifyThread from
                        // another callback can end the wait early.
                        waitFor(1600);
                    }

                    boolean discoveryStarted = gatt.discoverServices();
                    Log.i(TAG, "Attempting to start service discovery... " + (discoveryStarted ? "succeed" : "failed"));
                    if (!discoveryStarted) {
                        _error = ERROR_SERVICE_DISCOVERY_NOT_STARTED;
                    } else {
                        // Returns without notifying because connect must keep waiting until the
                        // descriptor write finishes or fails.
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server");
                    mConnectionState = STATE_DISCONNECTED;
                }
            } else {
                Log.e(TAG, "Connection state change error: " + status + " newState: " + newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // If there is an error and the device is not connected then the state should be STATE_DISCONNECTED.
                    mConnectionState = STATE_DISCONNECTED;
                }
                // Status 133, for example, becomes 133 | 0x8000 = 32901, and runInternal later
                // logs it as a connection error with 133.
                _error = status | ERROR_CONNECTION_STATE_MASK;
            }
            notifyThread();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Services discovered");
                if (!initCharacteristics(gatt)) {
                    // Status is GATT_SUCCESS (0) here, so a failed setup stores just
                    // ERROR_CONNECTION_MASK, 16384.
                    _error = status | ERROR_CONNECTION_MASK;
                }
            } else {
                Log.e(TAG, "Service discovery error: " + status);
                _error = status | ERROR_CONNECTION_MASK;
            }
            notifyThread();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, "onCharacteristicWrite");
            // Successful writes do not wake the waiter; success is judged from the notification
            // that follows.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Characteristic write error: " + status);
                _error = status | ERROR_CONNECTION_MASK;
                notifyThread();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Characteristic read error: " + status);
                _error = status | ERROR_CONNECTION_MASK;
                notifyThread();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // The reply is compared as a hex string against one fixed expected value; any other
            // value is an error. The connection is torn down in both cases, off this thread, which
            // has to deliver the disconnect callback that the teardown waits for.
            String value = BytesUtil.bytesToHex(characteristic.getValue());

            if(value.equals("600701")) reportSuccess();
            else reportError("Invalid response.");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    terminateConnection(gatt, 0);
                }
            }).start();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            Log.d(TAG, "onDescriptorWrite");
            // Reaching STATE_CONNECTED_AND_READY is what ends the wait loop in connect with no
            // error.
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS || !descriptor.getUuid().equals(GiraBluetoothManager.ClientCharacteristicConfigUUID))
                _error = status | ERROR_CONNECTION_MASK;
            else
                mConnectionState = STATE_CONNECTED_AND_READY;
            notifyThread();
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            Log.d(TAG, "onDescriptorRead");
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _error = status | ERROR_CONNECTION_MASK;
                notifyThread();
            }
        }
    };
    
    public GiraStmFirmwareUpdate(WebView webView, String address) {
        _webView = webView;
        _address = address;
    }

    /**
     * Callers hold no lock themselves, so the monitor is taken here before notifyAll.
     */
    private void notifyThread() {
        synchronized (_lock) {
            _lock.notifyAll();
        }
    }

    /**
     * Must succeed before connect, which dereferences _blAdapter.
     */
    private boolean initialize() {
        final BluetoothManager bluetoothManager = (BluetoothManager)
                _webView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        _blAdapter = bluetoothManager.getAdapter();
        if (_blAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * The return value reports only whether local notification was enabled; the descriptor write
     * completes later in onDescriptorWrite. A device without the service or characteristic gives
     * false; the descriptor is not null-checked here.
     */
    public boolean initCharacteristics(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothGattService dfuService = gatt.getService(DEFAULT_DFU_SERVICE_UUID);
            if (dfuService == null) return false;
            _controlPointCharacteristic = dfuService.getCharacteristic(DEFAULT_DFU_CONTROL_POINT_UUID);
            if (_controlPointCharacteristic == null) return false;
            _controlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            boolean notificationEnabled = gatt.setCharacteristicNotification(_controlPointCharacteristic, true);
            BluetoothGattDescriptor controlPointConfig = _controlPointCharacteristic.getDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID);
            controlPointConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(controlPointConfig);
            return notificationEnabled;
        }
        return false;
    }

    private BluetoothGatt connect(final String address) {

        // A null return is read by runInternal as a disabled adapter.
        if (!_blAdapter.isEnabled())
            return null;

        BluetoothGatt gatt;

        mConnectionState = STATE_CONNECTING;

        Log.i(TAG, "Connecting to the device...");
        final BluetoothDevice device = _blAdapter.getRemoteDevice(address);
        final Context context = _webView.getContext();
        // Direct connection (autoConnect false); progress arrives on mGattCallback.
        gatt = device.connectGatt(context, false, mGattCallback);

        try {
            synchronized (_lock) {
                // Returns on STATE_CONNECTED_AND_READY, STATE_DISCONNECTED or any error. An
                // interrupt also ends the wait, with the state as it stands.
                while ((mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED)
                        && _error == 0)
                    _lock.wait();
            }
        } catch (final InterruptedException e) {
            Log.e(TAG, "Sleeping interrupted", e);
        }
        return gatt;
    }

    /**
     * Returns at once when already disconnected; otherwise it blocks until the disconnect callback
     * or an error.
     */
    protected void disconnect(final BluetoothGatt gatt) {
        if (mConnectionState == STATE_DISCONNECTED)
            return;

        mConnectionState = STATE_DISCONNECTING;
        Log.i(TAG, "Disconnecting from the device...");
        gatt.disconnect();

        // We have to wait until the device is disconnected
        waitUntilDisconnected();
    }

    /**
     * Teardown order matters: disconnect and wait, refresh the cache, then close, because close
     * ends the delivery of callbacks. An error of 0 closes without reporting, so the caller
     * reports for itself.
     */
    protected void terminateConnection(final BluetoothGatt gatt, final int error) {
        if (mConnectionState != STATE_DISCONNECTED)
            disconnect(gatt);

        refreshDeviceCache(gatt);
        close(gatt);

        // Gives the stack time to release the connection before a possible new attempt.
        waitFor(600);
        if (error != 0) reportError("Connection terminated. Status: " + error);
    }

    protected void close(final BluetoothGatt gatt) {
        Log.i(TAG, "Cleaning up...");
        gatt.close();
        mConnectionState = STATE_CLOSED;
    }

    /**
     * Timed wait on the shared lock, so a notifyThread from any callback also ends it early.
     */
    protected void waitFor(final int millis) {
        synchronized (_lock) {
            try {
                _lock.wait(millis);
            } catch (final InterruptedException e) {
                Log.e(TAG, "Sleeping interrupted", e);
            }
        }
    }

    /**
     * Wait until the connection state changes to {@link #STATE_DISCONNECTED} or an error occurs.
     */
    protected void waitUntilDisconnected() {
        try {
            synchronized (_lock) {
                while ((mConnectionState != STATE_DISCONNECTED) && _error == 0) {
                    _lock.wait();
                }
            }

        } catch (final InterruptedException e) {
            Log.e(TAG, "Sleeping interrupted", e);
        }
    }

    /**
     * Clears the device cache of a not bonded device.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void refreshDeviceCache(final BluetoothGatt gatt) {
        // Only unbonded devices are refreshed. The refresh method is looked up by reflection, and
        // any failure is logged and ignored.
        if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                final Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    final boolean result = (boolean) refreshMethod.invoke(gatt);
                    Log.i(TAG, "Refreshing result: " + result);
                }
            } catch (final Exception e) {
                Log.e(TAG, "An exception occurred while refreshing device", e);
            }
        }
    }

    /**
     * Runs on the thread that called run; connect blocks until notifications are set up or
     * something fails.
     */
    private void runInternal() {

        BluetoothGatt gatt = connect(_address);

        // Are we connected?
        if (gatt == null) {
            Log.e(TAG, "Bluetooth adapter disabled");
            reportError(ERROR_BLUETOOTH_DISABLED);
            return;
        }

        // Are we still connected?
        if (mConnectionState == STATE_DISCONNECTED) {
            Log.e(TAG, "Device got disconnected before service discovery finished");
            terminateConnection(gatt, ERROR_DEVICE_DISCONNECTED);
            return;
        }

        // Restart the operation if something went wrong
        if (_error > 0) {
            final int error = _error;
            if ((error & ERROR_CONNECTION_STATE_MASK) > 0) {
                Log.e(TAG, "An error occurred while connecting to the device:" + (error & ~ERROR_CONNECTION_STATE_MASK));
            } else {
                Log.e(TAG, "An error occurred during discovering services:" + (error & ~ERROR_CONNECTION_MASK));
            }

            // On the first failure the GATT is fully torn down and the whole connect sequence runs
            // again recursively; a second failure is final.
            if (_extraAttempt == 0) { // try only once more
                // Cleared first, so the disconnect below waits for its event, and the next connect
                // does not leave its wait at once.
                _error = 0;
                // wait for disconnection event if required
                if (mConnectionState != STATE_DISCONNECTED) {
                    disconnect(gatt);
                }
                // refresh device cache
                refreshDeviceCache(gatt);

                // close gatt
                close(gatt);
                // try only once more
                _extraAttempt++;
                // retry
                Log.i(TAG, "Restarting the Connection");
                waitFor(1000);
                runInternal();
            } else {
                terminateConnection(gatt, _error);
            }

            return;
        }

        // Send the command that prepares the device for the upload
        if (_controlPointCharacteristic != null) {
            // Writes a fixed command to the control point. The device's answer arrives in
            // onCharacteristicChanged, which reports the result.
            _controlPointCharacteristic.setValue(BytesUtil.hexStringToByteArray("0704"));
            // A write that cannot even be queued is reported here, and the GATT is closed without
            // a second report.
            if(!gatt.writeCharacteristic(_controlPointCharacteristic)){
                reportError("Cannot write to Characteristic");
                terminateConnection(gatt, 0);
            }
        }
    }

    private void reportSuccess(){
        _readyCallback.onReadyForUpload();
    }

    private void reportError( int error ){
        _readyCallback.onError("Error status: " + error);
    }

    private void reportError( String error ){
        _readyCallback.onError(error);
    }

    /**
     * Resets the retry counter and error so a new run starts clean. The callback must be set
     * before any path that reports.
     */
    public void run(IStmFirmwareReady callback){
        _readyCallback = callback;

        _extraAttempt = 0;
        _error = 0;
        if(initialize()){
            // Waits up to one second on the lock before connecting; nothing has been registered to
            // notify it yet.
            waitFor(1000);
            runInternal();
        }
        else reportError("Error initialize Bluetooth.");
    }
}
