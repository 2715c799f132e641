/*
 * Hosts the web app with Bluetooth support. On WebView setup it asks for the Bluetooth permissions
 * the running Android version needs and registers three script bridges; it also forwards Bluetooth
 * state changes to the page. An ACTION_VIEW intent with a content URI is treated as a settings
 * import: queryName checks the display name's extension, then the file is read as text, parsed as
 * JSON and handed to the page's onImport callback. The page gets onImport('', 0) for a file of the
 * wrong kind and onImport('', 1) for text that is not a JSON object, which includes an unreadable
 * file.
 */
package com.ralbetra.x1;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbetra.x1.bluetooth.GiraBluetoothManager;
import com.ralbetra.x1.bluetooth.GiraFirmwareUpdateManager;
import com.ralbetra.x1.network.NetworkUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class System3000MainActivity extends BrowserWithBarcodeActivity {
    private static final String LOG_TAG = System3000MainActivity.class.getSimpleName();

    private GiraBluetoothManager bluetoothManager;
    private GiraFirmwareUpdateManager firmwareUpdateManager;

    @Override
    protected AppJavascriptInterface createJavascriptInterface(WebView gWebView) {
        System3000AppJavascriptInterface saji = new System3000AppJavascriptInterface(this);
        gWebView.addJavascriptInterface(saji, "AndroidApp");
        return saji;
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState){
        super.onBeforeCreate(savedInstanceState);

        // The portrait_only resource flag pins the activity to portrait; otherwise the orientation
        // is left to the system.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Requests the given permissions, if there are any.
     */
    public void requestUserPermissions(ArrayList<String> permissionList, int requestCode) {

        // When nothing is missing, no dialog is shown; results arrive asynchronously in the
        // activity's permission-result callback under requestCode.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), requestCode);
        }
    }

    @Override
    protected void onInitializeWebView(WebView gWebView) {
        ArrayList<String> permissionsList = new ArrayList<>();
        // Before Android 12, Bluetooth LE scanning is gated by location permissions; from Android
        // 12 on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT apply instead, so only the set for the
        // running version is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)) {
                permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // The request does not wait for an answer, so the Bluetooth bridges below are registered
        // whatever the user decides.
        requestUserPermissions(permissionsList, MY_PERMISSION_REQUEST_ID);

        bluetoothManager = new GiraBluetoothManager(this.webView, this);
        // Page scripts reach the two managers as window.AndroidBluetooth and
        // window.AndroidBluetoothFirmware, alongside the AndroidApp bridge.
        gWebView.addJavascriptInterface(bluetoothManager, "AndroidBluetooth");
        
        firmwareUpdateManager = new GiraFirmwareUpdateManager(this.webView, this);
        gWebView.addJavascriptInterface(firmwareUpdateManager, "AndroidBluetoothFirmware");
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // compareTo returning 0 means the strings are equal; any other action is ignored.
        if(action.compareTo(Intent.ACTION_VIEW) == 0) {
            saveSharedBtSettings(intent);
        }
    }

    @Override
    protected void onNetworksNotify(int networkType, int networkState) {
        super.onNetworksNotify(networkType, networkState);
        // Only Bluetooth changes are forwarded to the web app, as a Bluetooth state.
        if (networkType == NetworkUtil.TYPE_BLUETOOTH) {
            try {
                // Exceptions are logged and swallowed so that a failed notification does not
                // escape the network callback.
                bluetoothNotify(networkState);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onDestroyEx() {
        // bluetoothManager is null if the WebView was never set up. Any exception from teardown,
        // including one from the base class, is logged rather than rethrown.
        try {
            if(bluetoothManager != null) {
                bluetoothManager.destroy();
            }
            super.onDestroyEx();
        } catch (Exception e) {
            Log.e(LOG_TAG, "onDestroyEx", e);
        }
    }

    private void saveSharedBtSettings(Intent intent) {
        String scheme = intent.getScheme();
        ContentResolver resolver = getContentResolver();
        if(scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
            Uri uri = intent.getData();
            String name = queryName(resolver, uri);
            // The name check runs before any read, so a file of the wrong kind is rejected without
            // being opened.
            if(!name.endsWith(".system3000")) {
                postToApp(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onImport('', 0)");
                    }
                }, "importBtSettings");
            } else {
                InputStream input = null;
                try {
                    input = resolver.openInputStream(uri);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so one '\n' is put back per line; the JSON
                        // parser skips this whitespace.
                        sb.append(line).append('\n');
                    }
                    importBtSettings(sb.toString());
                    // On success the method returns here; a file that can't be read is answered
                    // below like one that holds no settings.
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (input != null) input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after a read error; the empty text fails JSON parsing, so the page
                // receives error code 1.
                importBtSettings("");
            }
        }
    }

    private void importBtSettings(String settingsText) {
        final JSONObject btSettingsJson;
        try {
            // The text must hold a single JSON object; an array or any other value throws and is
            // reported as code 1.
            btSettingsJson = new JSONObject(settingsText);
        } catch (JSONException ex) {
            postToApp(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onImport('', 1)");
                }
            }, "importBtSettings");
            ex.printStackTrace();
            return;
        }
        // javascript: URLs are percent-decoded before running, so keep '%' literal
        final String btSettingsLiteral = btSettingsJson.toString().replace("%", "%25");
        // Short delay before handing the settings to the web app
        try {
            // The sleep blocks the calling thread. If it is interrupted, the settings are never
            // posted and the page gets no onImport call.
            Thread.sleep(200);
            postToApp(new Runnable() {
                @Override
                public void run() {
                    // On success the object itself is passed as one script argument, unlike the
                    // two-argument error form.
                    loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onImport(" + btSettingsLiteral + ")");
                }
            }, "importBtSettings");
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private String queryName(ContentResolver resolver, Uri uri) {
        // Without a cursor, a DISPLAY_NAME column or a row the name is empty, so the file is
        // rejected as one of the wrong kind.
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        if (returnCursor == null) return "";
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        String name = nameIndex >= 0 && returnCursor.moveToFirst() ? returnCursor.getString(nameIndex) : null;
        returnCursor.close();
        return name == null ? "" : name;
    }

    private void bluetoothNotify(int state) {
        // The state integer comes through unchanged from onNetworksNotify.
        postToApp("javascript:window.Gira.AppLifecycleManager.bluetoothNotify(" + state + ")", "bluetoothNotify");
    }
}
