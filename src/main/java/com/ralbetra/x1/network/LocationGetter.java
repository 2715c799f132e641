/*
 * Answers location requests from the page shown in BrowserActivity's WebView. It asks for any
 * missing location permissions, starts a one-shot fix through LocationSingleUpdate, and pushes the
 * result back as a JavaScript callback. One instance is kept per activity and rebuilt when a
 * different activity is passed. Permission results arrive as a broadcast with the action
 * "onRequestPermissionsResult", which restarts the request on a grant. A 10-second handler
 * timeout, provider errors and exceptions each report an empty latitude/longitude JSON, so the
 * page still gets a reply when no fix comes.
 */
package com.ralbetra.x1.network;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbetra.x1.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationGetter {

    private final BrowserActivity activity;
    /**
     * Static so repeated page calls reuse the same receiver, handler and pending request; it is
     * replaced, not reset, when the activity changes.
     */
    private static LocationGetter instance;
    private LocationSingleUpdate location;
    private final String LOG_TAG = LocationGetter.class.getSimpleName();
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; results with
     * any other code are ignored.
     */
    private static final int PERMISSION_REQUEST_LOCATION_ID = 6667;
    /**
     * Reply used when no fix is available: both coordinates are empty strings.
     */
    private final String defJson = "{\"latitude\": \"\", \"longitude\": \"\"}";

    /**
     * Bound to the Looper of the thread that constructs the instance, which must have one; the
     * timeout runs there.
     */
    private final Handler getLocationHandler = new Handler();
    // Gives up on the pending location request after the timeout and reports an empty location
    private final Runnable locationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                getLocationHandler.removeCallbacks(this);
                Log.e(LOG_TAG, "run Handler ");
                cancelOnGetLocationCallback(true);
            } catch (Exception e){
                Log.e(LOG_TAG, "locationTimeoutRunnable", e);
            }
        }
    };

    /**
     * Permission results come in as a broadcast carrying the extras requestCode and grantResults.
     * A missing bundle ends in the catch, and a missing array is ignored later, so in both cases
     * nothing is sent to the page.
     */
    BroadcastReceiver onRequestPermissionsResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras(); // get all bundled data
            try {
                int requestCode = bundle.getInt("requestCode");
                int[] grantResults = bundle.getIntArray("grantResults");
                onRequestPermissionsResult(requestCode, grantResults);
            } catch(Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        } // end onReceive()
    };

    private LocationGetter(BrowserActivity _activity){
        activity = _activity;
        // The destroy listener unregisters this receiver, so it does not outlive the activity that
        // registered it.
        activity.registerReceiver(onRequestPermissionsResultReceiver, new IntentFilter("onRequestPermissionsResult"));
        activity.registerMainEventsListener(new BrowserActivity.OnMainEvents() {
            @Override
            public void onAppDestroy() {
                activity.unregisterReceiver(onRequestPermissionsResultReceiver);
            }
        });
    }

    private static LocationGetter getInstance(BrowserActivity act){
        // A new activity gets a fresh instance, because the old one holds the previous activity,
        // its WebView and its receiver.
        if (instance == null || instance.activity != act) instance = new LocationGetter(act);
        return instance;
    }

    public static void startLocationRequest(BrowserActivity act){
        getInstance(act).getLocation();
    }

    public static void startIsLocationServiceOnRequest(BrowserActivity act){
        getInstance(act).checkIfLocationServiceOn();
    }

    /**
     * The JSON is spliced raw into the script, so it must be a valid JavaScript expression. perm
     * becomes the second argument and is true only when the user denied the permission request.
     */
    private void sendLocation(final String json, final boolean perm){
        activity.postToApp(new Runnable() {
            @Override
            public void run() {
                try{
                    activity.webView.loadUrl("javascript:window.Gira.NativeApi.onLocationChanged(" + json + "," + perm + ")");
                } catch (Exception e){
                    Log.e(LOG_TAG, "sendLocation", e);
                }
            }
        });
    }

    private void sendLocation(final String json){
        sendLocation(json, false);
    }

    /**
     * With send false it only detaches the listener, which is used before a request restarts. It
     * does nothing before the first LocationSingleUpdate is created.
     */
    private void cancelOnGetLocationCallback(boolean send) {
        if (location != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(location);
            if(send){
                sendLocation(defJson);
            }
        }
    }

    private void requestLocation() {
        try {
            // Only coarse permission is checked. If it is denied nothing happens here, and the
            // reply waits for the permission broadcast.
            if (PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
                getLocationHandler.removeCallbacks(locationTimeoutRunnable);
                Log.e(LOG_TAG, "requestLocation");
                // The LocationSingleUpdate is reused across requests, and an existing one is
                // detached before it is started again.
                if(location == null) {
                    location = new LocationSingleUpdate(activity);
                }
                else {
                    cancelOnGetLocationCallback(false);
                }
                // The timeout is posted before start because start can call onError synchronously,
                // and onError removes it. In the reverse order a stray timeout would send a second
                // empty reply 10 seconds later.
                getLocationHandler.postDelayed(locationTimeoutRunnable, 10000);
                location.start(new LocationSingleUpdate.LocationReceivedListener() {
                    @Override
                    public void onLocationReceived(double lat, double lon) {
                        Log.e(LOG_TAG, "onLocationReceived ");
                        getLocationHandler.removeCallbacks(locationTimeoutRunnable);
                        // Coordinates are sent as strings. For example, lat 48.1 and lon 11.5 give
                        // {"latitude": "48.1", "longitude": "11.5"}.
                        String json = "{\"latitude\": \"" + Double.toString(lat) + "\", \"longitude\": \"" + Double.toString(lon) + "\"}";
                        sendLocation(json);
                    }

                    @Override
                    public void onError() {
                        Log.e(LOG_TAG, "onError ");
                        getLocationHandler.removeCallbacks(locationTimeoutRunnable);
                        sendLocation(defJson);
                    }
                });
            }
        } catch (Exception e){
            Log.e(LOG_TAG, "requestLocation", e);
            sendLocation(defJson);
        }

    }

    private void checkPermissions(int requestCode) {
        List<String> permissions = new ArrayList<>();

        // Below API 23 permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Only missing permissions are requested. When both are held, no dialog or broadcast
            // follows and requestLocation proceeds at once.
            if(!permissions.isEmpty())
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        }
    }

    private void requestIfLocationServiceOn(){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;
        if(locationManager != null) {
            try{
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            try{
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        // Either provider counts as on. A missing LocationManager or a failing check counts as
        // off.
        final boolean enabled = isGPSEnabled || isNetworkEnabled;
        activity.postToApp(new Runnable() {
            @Override
            public void run() {
                try{
                    activity.webView.loadUrl("javascript:window.Gira.NativeApi.onLocationServiceOn(" + enabled + ")");
                } catch (Exception e){
                    Log.e(LOG_TAG, "isLocationServiceOn", e);
                }
            }
        });
    }

    private void checkIfLocationServiceOn(){
        requestIfLocationServiceOn();
    }

    private void getLocation(){
        // requestPermissions does not block. If coarse permission is missing, requestLocation
        // below does nothing and the request resumes from the permission broadcast.
        checkPermissions(PERMISSION_REQUEST_LOCATION_ID);
        requestLocation();
    }

    private void onRequestPermissionsResult(int requestCode, int[] grantResults){
        if (requestCode == PERMISSION_REQUEST_LOCATION_ID) {
            // Only the first result decides. That is coarse if coarse was missing, otherwise fine.
            // An empty array, such as from a dismissed dialog, sends nothing.
            if ((grantResults != null) && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    sendLocation(defJson, true);
                }
            }
        }
    }
}
