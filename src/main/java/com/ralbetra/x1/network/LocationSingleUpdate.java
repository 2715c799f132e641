/*
 * Gets a single location fix and hands it to a LocationReceivedListener. start stores the
 * listener, clears earlier registrations, then registers with each enabled and permitted provider:
 * GPS as repeating updates, network as a single update. When a fix arrives, onLocationChanged
 * unregisters this object from all providers before reporting it. If no provider can be
 * registered, onError is reported instead.
 */
package com.ralbetra.x1.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public class LocationSingleUpdate implements LocationListener {

    /**
     * These limits matter for GPS only until the first fix, because that fix removes the
     * registration.
     */
    private static final float MINIMUM_DISTANCE_BETWEEN_LOCATION_UPDATES = 1f;
    private static final long MINIMUM_TIME_BETWEEN_LOCATION_UPDATES = 5000L;
    private final Context mContext;
    private LocationReceivedListener mListener;
    private final String LOG_TAG = "LocationSingleUpdate";

    public LocationSingleUpdate(Context context) {
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    private void stopLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Removing a listener that is not registered does nothing, so start can call this
        // unconditionally.
        Objects.requireNonNull(locationManager).removeUpdates(this);
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        boolean requested = false;
        try{
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // GPS needs fine permission and network needs coarse permission. Each is checked on
            // its own, so either provider can serve alone.
            if(Objects.requireNonNull(locationManager).isProviderEnabled(LocationManager.GPS_PROVIDER) && PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MINIMUM_TIME_BETWEEN_LOCATION_UPDATES,
                        MINIMUM_DISTANCE_BETWEEN_LOCATION_UPDATES, this);
                requested = true;
            }
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A null Looper delivers the callback on the calling thread's Looper.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                requested = true;
            }
        } catch (Exception e){
            Log.e(LOG_TAG, "getLastKnownLocation", e);
        }
        // No provider can answer, so the caller hears of it now rather than never.
        if (!requested && mListener != null) mListener.onError();
    }

    public void start(LocationReceivedListener listener) {
        mListener = listener;
        stopLocationUpdates();
        requestLocationUpdates();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Unregistering before notifying means a listener that calls start again from the callback
        // keeps its new registration.
        stopLocationUpdates();
        if (mListener != null) {
            mListener.onLocationReceived(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // OUT_OF_SERVICE drops all registrations. AVAILABLE registers again, and if nothing can be
        // registered it reports onError even after an earlier success.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                stopLocationUpdates();
                break;
            case LocationProvider.AVAILABLE:
                requestLocationUpdates();
                break;
        }
    }

    /**
     * onError is called only from requestLocationUpdates, when no provider could be registered. No
     * timeout is kept here.
     */
    public interface LocationReceivedListener {

        void onLocationReceived(double lat, double lon);

        void onError();
    }
}
