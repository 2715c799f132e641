/*
 * Bridges a WebView page to Android Bluetooth LE scanning, bonding, per-device read/write,
 * location lookup and settings-file sharing. The page calls the JavascriptInterface methods.
 * Results go back asynchronously: each reply is built as a javascript: URL calling a NativeApi
 * callback and is handed to the activity's postToApp, which runs webView.loadUrl. Device wrappers
 * are cached per MAC address and created lazily by read, write, connect and disconnect. A
 * bond-state receiver reports pairing and unpairing and evicts unbonded devices from the cache.
 * The constructor registers two broadcast receivers, so destroy must be called once to unregister
 * them and close the cached devices.
 */
package com.ralbetra.x1.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.MainWebView;
import com.ralbetra.x1.System3000MainActivity;
import com.ralbetra.x1.network.LocationSingleUpdate;
import com.ralbetra.x1.network.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GiraBluetoothManager {
    public static final UUID ReadUUID = UUID.fromString("9769C769-F77A-43AE-8C35-09F0C5245308");
    public static final UUID WriteUUID = UUID.fromString("97696341-F77A-43AE-8C35-09F0C5245308");
    public static final UUID ServiceUUID = UUID.fromString("9769F147-F77A-43AE-8C35-09F0C5245308");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID, the descriptor
     * written to switch characteristic notifications or indications on.
     */
    public static final UUID ClientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MainWebView webView;

    private final BrowserActivity mainActivity;

    private final String LOG_TAG = "GiraBluetoothManager";

    /**
     * Keyed by the MAC string exactly as the page passes it, so the same address in different
     * letter case gets two entries. Bridge calls and broadcast callbacks reach this map from
     * different threads, which is why a concurrent map is used.
     */
    private final ConcurrentHashMap<String, GiraBluetoothDevice> devices;

    private final GiraBluetoothFileManager fileManager;
    /**
     * Becomes true only once a scanner was actually obtained, and lets connect and disconnect stop
     * a running scan first.
     */
    private boolean scanningStarted = false;

    private File pathToExportSettingsFolder;
    private LocationSingleUpdate location;

    /**
     * Read only when startScanning begins a scan; changing it has no effect on a scan that is
     * already running.
     */
    private boolean useLowLatencyScanning = false;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION_ID = 1001;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
     * timeout runs on that thread.
     */
    private final Handler getLocationHandler = new Handler();

    /**
     * Fires 10 s after getCoarseLocation starts unless a result or error cancels it first; it only
     * stops location updates and sends nothing to the page.
     */
    private final Runnable locationTimeoutRunnable = new Runnable() {
        public void run() {
            try {
                getLocationHandler.removeCallbacks(this);

                Log.e(LOG_TAG, "run Handler ");

                cancelOnGetLocationCallback();

            } catch (Exception e) {
                Log.e(LOG_TAG, "locationTimeoutRunnable", e);
            }
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only bond-state changes are handled; the registered filter also carries just this
            // action, so this guard only matters if more actions are added.
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                return;
            }

            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

            // Only completed transitions are reported: BONDING to BONDED is a successful pairing,
            // and BONDED to NONE is an unpair. Other changes, such as BONDING to NONE, produce no
            // callback here.
            if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                final BluetoothDevice bondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                pairingComplete(bondedDevice, true);
            } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED){
                final BluetoothDevice nonBondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final String senderMac = nonBondedDevice.getAddress();

                // Unpair events whose address does not match the MAC pattern are dropped before
                // anything is sent to the page or removed from the cache.
                if(!validateMac(senderMac)) return;

                sendUnpairCompleted(senderMac);

                // Closing and removing the cached wrapper means a later call with this MAC builds
                // a fresh device wrapper through getDevice.
                GiraBluetoothDevice device = devices.get(senderMac);
                if (device != null){
                    device.close();
                    devices.remove(senderMac);
                }
            }
        }
    };

    /**
     * The activity relays permission answers as a broadcast with action
     * "onRequestPermissionsResult" and extras requestCode and grantResults. If the extras are
     * missing, the NullPointerException is caught and logged.
     */
    BroadcastReceiver onRequestPermissionsResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            try {
                int requestCode = bundle.getInt("requestCode");
                int[] grantResults = bundle.getIntArray("grantResults");

                onRequestPermissionsResult(requestCode, grantResults);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * The Activity argument is cast to BrowserActivity, so any other activity type throws
     * ClassCastException here. Both receivers registered below stay active until destroy
     * unregisters them.
     */
    public GiraBluetoothManager(MainWebView webView, Activity mainActivity) {
        this.devices = new ConcurrentHashMap<>();
        this.webView = webView;
        this.mainActivity = (BrowserActivity) mainActivity;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mainActivity.registerReceiver(broadcastReceiver, filter);

        fileManager = new GiraBluetoothFileManager();

        mainActivity.registerReceiver(onRequestPermissionsResultReceiver, new IntentFilter("onRequestPermissionsResult"));
    }

    /**
     * Stops the updates of the shared LocationSingleUpdate listener; it does nothing before the
     * first location request has created it.
     */
    private void cancelOnGetLocationCallback() {
        if (location != null) {
            LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

            locationManager.removeUpdates(location);
        }
    }

    private void sendUnpairCompleted(final String senderMac) {
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                // Success is always sent as a bare JavaScript true, with the MAC as a quoted
                // string.
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onUnPairComplete(" + "true" + ", " + "'" + senderMac + "'" + ")");
            }
        });
    }

    /**
     * Name and address are validated only when success is reported. Single quotes are stripped
     * from the name so it cannot end the JavaScript string literal. The success flag is sent
     * quoted, as the string 'true' or 'false', unlike the unpair callback.
     */
    private void pairingComplete(final BluetoothDevice device, final boolean pairingSuccessful) {

        if (pairingSuccessful) {
            //check incoming args
            if (!validateName(device.getName())) return;
            if (!validateMac(device.getAddress())) return;
        }

        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onPairingComplete(" + "'" + pairingSuccessful + "'" + ", " + "'" + String.valueOf(device.getName()).replace("'", "") + "'" + ", " + "'" + device.getAddress() + "'" + ")");
            }
        });
    }

    /**
     * Any non-empty result array leads to getCoarseLocation. That method re-checks the permission,
     * so a denial still ends with zero coordinates being sent to the page.
     */
    private void onRequestPermissionsResult(final int requestCode, final int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION_ID:
                if (results != null && results.length > 0) {
                    getCoarseLocation();
                }
                break;
        }
    }

    /**
     * Requires six hex pairs joined by colon or dash. Each separator is matched on its own, so
     * "AA-BB:CC:DD:EE:FF" passes, while "AABBCCDDEEFF" fails.
     */
    private boolean validateMac(String mac) {
        String pattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(mac);
        return m.matches();
    }

    // Checks that the value can be embedded in a JSON string literal
    public boolean isSafe(String arg) {
        // The argument is placed inside a JSON string literal and parsed. For example, a"b gives
        // {"foo":"a"b"}, which fails to parse and returns false.
        String obj = "{\"foo\":\"" + arg + "\"}";

        try {
            new JSONObject(obj);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * String concatenation turns a null name into the text null, so a device without a name passes
     * this check.
     */
    private boolean validateName(String name) {
        return isSafe(name);
    }

    /**
     * Compares each bonded device's address with exact, case-sensitive string equality.
     */
    private boolean isBonded(String mac, BluetoothAdapter adapter){
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if(d.getAddress().equals(mac)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null both when the device has no Bluetooth adapter and when the adapter is switched
     * off, so callers treat both cases the same way.
     */
    public static BluetoothAdapter tryGetAdapter(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return null;
        }

        if (!adapter.isEnabled()) {
            return null;
        }

        return adapter;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = tryGetAdapter(webView.getContext());
        if (adapter == null) {
            return null;
        }

        return adapter.getBluetoothLeScanner();
    }

    /**
     * Creates and caches one wrapper per MAC on first use; later calls with the same string return
     * the same instance.
     */
    private GiraBluetoothDevice getDevice(String mac) {
        if (!devices.containsKey(mac)) {
            devices.put(mac, new GiraBluetoothDevice(mac, webView));
        }
        return devices.get(mac);
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled. A provider
     * whose check throws is logged and treated as disabled.
     */
    private boolean checkIfLocationServiceOn() {
        LocationManager lm = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (lm != null) {
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        }

        if(!gps_enabled && !network_enabled){

            return false;
        }
        else
            return true;
    }

    /**
     * Below Android 12 (S), scanning needs both fine and coarse location permission plus an
     * enabled location service. From S on, it needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    private boolean hasScanningPermissions() {
        boolean hasPermissions = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            hasPermissions = locationServiceHasPermissions() && checkIfLocationServiceOn();
        }
        else {
            hasPermissions = bluetoothScanHasPermissions();
        }

        return hasPermissions;
    }

    @JavascriptInterface
    public void startScanning() {
        // Missing permissions or a disabled adapter make this return silently; the page gets no
        // callback and the scanningStarted flag stays unchanged.
        if (!hasScanningPermissions()) {
            return;
        }

        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return;
        }
        scanningStarted = true;

        // Low latency uses an empty filter list, so every advertisement is still delivered; the
        // other branch uses the scanner's default settings.
        if (useLowLatencyScanning) {
            scanner.startScan(new ArrayList<ScanFilter>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } else {
            scanner.startScan(scanCallback);
        }
    }

    @JavascriptInterface
    public void stopScanning() {
        BluetoothLeScanner scanner = getScanner();
        // The flag is cleared before the adapter check, so it resets even when Bluetooth is
        // already off and no stopScan call can be made.
        scanningStarted = false;
        if (scanner == null) {
            return;
        }

        scanner.stopScan(scanCallback);
    }

    @JavascriptInterface
    public void setScanMode(boolean useLowLatency) {
        useLowLatencyScanning = useLowLatency;
    }

    @JavascriptInterface
    public void askUserForEnableBt() {
        NetworkUtil.askUserForEnableBt(mainActivity);
    }

    @JavascriptInterface
    public void pair(String mac) {
        BluetoothAdapter adapter = tryGetAdapter(webView.getContext());
        if (adapter == null) {

            return;
        }

        // The bond request below is made regardless of the current bond state.
        final BluetoothDevice device = adapter.getRemoteDevice(mac);

        try {
            boolean isPaired = false;

            Log.e(LOG_TAG, "IsBonded:" + isPaired);

            String deviceName = device.getName();
            // A true result only means bonding started; the final outcome then arrives through the
            // bond-state receiver.
            boolean result = device.createBond();

            // A device with this exact name is reported as paired 2000 ms later, whatever the bond
            // outcome. The Handler is created on the calling bridge thread's Looper.
            if("Gira IP Radio".equals(deviceName)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pairingComplete(device, true);
                    }
                }, 2000);
            }

            // createBond returns false when bonding could not start, for example when the device
            // is already bonded; the current bond state then decides which result is reported.
            if (!result) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    pairingComplete(device, true);
                }
                else {
                    pairingComplete(device, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void unPair(String senderMac) {
        BluetoothAdapter adapter = tryGetAdapter(webView.getContext());

        if (adapter == null) {

            return;
        }

        // An address that is not bonded is reported as unpaired at once, so the page always gets a
        // completion.
        if(!isBonded(senderMac, adapter)) {
            sendUnpairCompleted(senderMac);
            return;
        }

        final BluetoothDevice device = adapter.getRemoteDevice(senderMac);

        try {
            // removeBond is looked up by reflection because it is not part of the public
            // BluetoothDevice API. On success, completion is reported later by the receiver on the
            // BONDED to NONE transition.
            Method method = device.getClass().getMethod("removeBond", (Class[]) null);

            try {
                method.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

    }

    @JavascriptInterface
    public void writeValue(String mac, String value) {
        getDevice(mac).sendWriteRequest(value);
    }

    @JavascriptInterface
    public void readValue(String mac) {

        getDevice(mac).sendReadRequest();
    }

    @JavascriptInterface
    public void connect(String mac) {
        // A running LE scan is stopped before the GATT connection is attempted.
        if (scanningStarted) {
            stopScanning();
        }
        getDevice(mac).connect();
    }

    @JavascriptInterface
    public void disconnect(String mac) {
        if (scanningStarted) {
            stopScanning();
        }
        getDevice(mac).disconnect();
    }

    public void destroy() {
        // Must run only once and only after the constructor's registrations; unregistering a
        // receiver a second time throws IllegalArgumentException.
        mainActivity.unregisterReceiver(broadcastReceiver);
        mainActivity.unregisterReceiver(onRequestPermissionsResultReceiver);
        for (GiraBluetoothDevice d : devices.values()) {
            d.close();
        }
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only STATE_ON counts, so the turning-on and turning-off states report false.
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @JavascriptInterface
    public void isLocationServiceOn() {

        // The location check runs inside the posted runnable, and its boolean is inserted directly
        // as a JavaScript literal.
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onLocationServiceOn(" + checkIfLocationServiceOn() + ")");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "isLocationServiceOn", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void showLocationSetting(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mainActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void shareBtSettings(String btSettings, String filename) {
        // The file is written first. The target path is then rebuilt and checked for containment
        // again before anything is shared.
        if (!createBtSettingsFile(btSettings, filename)) return;
        File fileLocation = new File(webView.getContext().getExternalFilesDir(null) + "/export", filename);
        if (!isInsideFolder(new File(webView.getContext().getExternalFilesDir(null) + "/export"), fileLocation)) {
            Log.e(LOG_TAG, "shareBtSettings: invalid filename");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        final String appName = "Export system 3000 settings";
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.setType("text/plain");

        try {
            // FileProvider throws IllegalArgumentException if no provider with this authority is
            // declared or the path is outside its configured roots; that case lands in the outer
            // catch.
            Uri contentUri = FileProvider.getUriForFile(webView.getContext(), "gira.system3000.fileprovider", fileLocation);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(contentUri);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            try {
                // FLAG_ACTIVITY_NEW_TASK is added because the chooser is started from the view's
                // context, not explicitly from the activity.
                webView.getContext().startActivity(Intent.createChooser(intent, "Email:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(webView.getContext(), "Sorry No email Application was found", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean createBtSettingsFile(String btSettings, String filename) {
        File exportFolder = new File(webView.getContext().getExternalFilesDir(null) + "/export");

        // mkdir creates only the final export folder; the app's external files directory itself
        // must already exist.
        createPathIfNotExists(exportFolder);

        File newFile = new File(exportFolder, filename);
        // Rejects names that resolve outside the export folder, such as ../x.txt, before anything
        // is written.
        if (!isInsideFolder(exportFolder, newFile)) {
            Log.e(LOG_TAG, "createBtSettingsFile: invalid filename");
            return false;
        }
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(newFile);
                // getBytes uses the platform default charset, and the stream is closed in finally
                // even when the write fails.
                out.write(btSettings.getBytes());
            } finally {
                if (out != null) out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A separator is appended to the base path so a sibling such as export2/a does not pass the
     * prefix test for export. Paths are canonicalised, which resolves .. segments.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void createPathIfNotExists(File pathName) {
        if (!pathName.isDirectory()) {
            pathName.mkdir();
        }
    }

    /**
     * The temp file name prefix comes from the last path segment of the URL. Null is returned when
     * creation fails with an IOException.
     */
    private File getTempFile(Context context, String url) {
        File file = null;
        try {
            String fileName = Uri.parse(url).getLastPathSegment();
            file = File.createTempFile(fileName, null, context.getCacheDir());
        } catch (IOException e) {
        }
        return file;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final ScanRecord record = result.getScanRecord();
            // Manufacturer data is looked up under company identifier 1412 first and under 1222
            // only if the first is absent.
            byte[] manufacturerData = record.getManufacturerSpecificData(1412);
            if (manufacturerData == null) {
                manufacturerData = record.getManufacturerSpecificData(1222);
            }

            final BluetoothDevice device = result.getDevice();
            String d = device.getName();
            // Unnamed devices get the placeholder " no name", including its leading space, so the
            // name checks below never see null.
            if (d == null) {
                d =" no name";
            }
            // Single quotes are stripped so the name cannot break the quoted JavaScript argument
            // built below.
            final String name = d.replace("'", "");
            final String mac = device.getAddress();

            // Results with an invalid MAC or a name that fails the JSON check are skipped without
            // any callback.
            if(!validateMac(mac)) return;

            if(!isSafe(name)) return;

            String bluetoothLeAdvertiser = "false";
            // The advertiser flag is "true" only when the advertise flags equal exactly 5; any
            // other value, including a missing flags field, gives "false".
            int adv = result.getScanRecord().getAdvertiseFlags();
            if(adv == 5){
                bluetoothLeAdvertiser = "true";
            }

            // The radio always reports as advertiser with fixed manufacturer data
            if(name.equals("Gira IP Radio")) {
                bluetoothLeAdvertiser = "true";
                // For this name, the scanned manufacturer data is discarded and replaced by the
                // two fixed bytes.
                manufacturerData = new byte[] {0x08, (byte) 0x92};
            }

            // Produces four quoted arguments, for example 'Dev', 'AA:BB:CC:DD:EE:FF',
            // '0892','true'. The flag is passed as a string, not a boolean.
            final String params = "'" + name + "', " + "'" + mac + "'" + ", '" + BytesUtil.bytesToHex(manufacturerData) + "','"+ bluetoothLeAdvertiser +"'";

            mainActivity.postToApp(new Runnable() {
                @Override
                public void run() {

                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.addScannedDevice(" + params + ")");
                }
            });

            Log.d(LOG_TAG, "scanned device " + params);
        }
    };

    /**
     * The location text is inserted unquoted, so it must already be a valid JavaScript object
     * literal.
     */
    private void sendLocation(final String location){
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onLocationChanged(" + location + ")");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sendLocation", e);
                }
            }
        });
    }

    private boolean isCoarseLocationGranted() {
        return ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    @JavascriptInterface
    public void getLocation() {
        // Without permission, the activity shows the request and the answer returns through
        // onRequestPermissionsResultReceiver under PERMISSION_REQUEST_COARSE_LOCATION_ID. The page
        // gets its location callback only after that.
        if (!isCoarseLocationGranted()) {
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

            ((System3000MainActivity) mainActivity).requestUserPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION_ID);
        } else {
            getCoarseLocation();
        }
    }

    /**
     * Every outcome sends a location except the timeout: the real coordinates on success, and
     * zeros when an error occurs, permission is refused or an exception is thrown.
     */
    private void getCoarseLocation() {
        try {
            if (isCoarseLocationGranted()) {
                // Any timeout still pending from an earlier request is cancelled, so only one 10 s
                // timer is active at a time.
                getLocationHandler.removeCallbacks(locationTimeoutRunnable);

                Log.e(LOG_TAG, "getLocation1 ");
                // One LocationSingleUpdate is kept and reused, and the timeout runnable removes
                // updates from this same instance.
                if(location == null) {
                    location = new LocationSingleUpdate(mainActivity);
                }
                getLocationHandler.postDelayed(locationTimeoutRunnable, 10000);

                location.start(new LocationSingleUpdate.LocationReceivedListener() {
                    @Override
                    public void onLocationReceived(double latitude, double longitude) {
                        Log.e(LOG_TAG, "onLocationReceived ");
                        getLocationHandler.removeCallbacks(locationTimeoutRunnable);
                        // Coordinates are sent as strings, for example {"latitude": "48.1",
                        // "longitude": "11.5"}.
                        String position = "{\"latitude\": \"" + Double.toString(latitude) + "\", \"longitude\": \"" + Double.toString(longitude) + "\"}";
                        sendLocation(position);
                    }

                    @Override
                    public void onError() {
                        Log.e(LOG_TAG, "onError ");
                        getLocationHandler.removeCallbacks(locationTimeoutRunnable);
                        sendLocation("{\"latitude\": \"0\", \"longitude\": \"0\"}");
                    }
                });
            } else {
                // The user refused the permission.
                sendLocation("{\"latitude\": \"0\", \"longitude\": \"0\"}");
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, "getLocation", e);
            sendLocation("{\"latitude\": \"0\", \"longitude\": \"0\"}");
        }

    }

    @JavascriptInterface
    public int getTimeZoneUTCOffset(){
        TimeZone tz = TimeZone.getDefault();
        // Returns milliseconds and includes daylight saving at the current instant; for example, a
        // zone at UTC+1 during summer time yields 7200000.
        return tz.getOffset(new Date().getTime());
    }

    @JavascriptInterface
    public void getBTScanPermissionInfo() {
        try {
            boolean hasLocationServicesIssue = false;
            boolean hasPermissions  = false;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                boolean locationServiceHasPermissions = locationServiceHasPermissions();
                boolean locationServiceOn = checkIfLocationServiceOn();
                // Below S, the issue flag is true if either location permission is missing or
                // location is switched off, while hasPermissions reflects only the permissions.
                // From S on, the issue flag stays false.
                hasLocationServicesIssue = !(locationServiceHasPermissions && locationServiceOn);
                hasPermissions = locationServiceHasPermissions;
            }
            else {
                hasPermissions  = bluetoothScanHasPermissions();
            }

            String jsonInfo = btScanStatusInfoToJson(hasLocationServicesIssue, hasPermissions);

            postToApp("javascript:window.Gira.Bluetooth.NativeApi.onBTScanPermissionInfo(" + jsonInfo  + ")");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "getLocationServiceStatusInfo", e);
            // The error reply uses the keys isOn and error rather than the keys of the normal
            // reply.
            postToApp("javascript:window.Gira.Bluetooth.NativeApi.onBTScanPermissionInfo(" + "{isOn: false, hasPermissions: false, error: true}" + ")");
        }
    }

    private boolean locationServiceHasPermissions() {
        boolean hasFineLocation = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return hasFineLocation && hasCoarseLocation;
    }

    private boolean bluetoothScanHasPermissions(){
        boolean hasScan = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean hasConnect = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        return hasScan && hasConnect;
    }

    private String btScanStatusInfoToJson(boolean hasLocationServicesIssue,  boolean hasPermissions){
        // Builds a JavaScript object literal with unquoted keys, not strict JSON; for example,
        // true and false give {hasLocationServicesIssue: true, hasPermissions: false}.
        return "{hasLocationServicesIssue: {{hasLocationServicesIssue}}, hasPermissions: {{hasPermissions}}}".replace("{{hasLocationServicesIssue}}", String.valueOf(hasLocationServicesIssue)).replace("{{hasPermissions}}", String.valueOf(hasPermissions));
    }

    /**
     * Every URL is loaded on the app's thread through postToApp, and load failures are only
     * logged.
     */
    private void postToApp(final String url){
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(url);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "postToApp", e);
                }
            }
        });
    }
}
