/*
 * Adds camera barcode scanning to the browser activity, with a scanner overlay that the page
 * starts through the bridge's readBarcode. readScan starts scanning at once when the camera
 * permission is held and requests the permission otherwise. A grant then arrives in
 * onRequestPermissionsResult, which starts the scan. Back and pause both hide the overlay.
 */
package com.ralbetra.x1;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.ralbetra.x1.data.BarcodeHandler;

public class BrowserWithBarcodeActivity extends BrowserActivity  {
    private static final int CAMERA_PERMISSION_REQUEST_ID = 667;
    FrameLayout barcodeScannerLayout;
    private BarcodeHandler barcodeHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeScannerLayout = findViewById(R.id.codeScanner);
        // Created after super.onCreate has set the layout, so that the scanner view exists.
        barcodeHandler = new BarcodeHandler(this, barcodeScannerLayout);
    }

    @Override
    public void onBackPressed() {
        if (barcodeScannerLayout.getVisibility() == View.VISIBLE) {
            barcodeScannerLayout.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class sees this code first; because it is not the base class's own request
        // code, the result is also rebroadcast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_ID && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeHandler.startScanning();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeScannerLayout.setVisibility(View.INVISIBLE);
    }

    private boolean isCameraPermissionGranted(){
        int permission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public void readScan() {
        if (!isCameraPermissionGranted()) {
            // Below API 23 no request is made, so readScan does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_ID);
            }
        } else {
            barcodeHandler.startScanning();
        }
    }
}
