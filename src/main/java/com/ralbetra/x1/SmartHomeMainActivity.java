/*
 * Hosts the web app in a WebView, exposes a script bridge named "AndroidApp", and reports device
 * orientation to the page. An OrientationEventListener, created before the activity is built,
 * feeds raw degrees through updateOrientationInWebApp. That method sorts them into four codes and
 * posts a script call only when the code changes. The first value comes from the display rotation
 * once the WebView is set up, and the listener is disabled on destroy.
 */
package com.ralbetra.x1;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.webkit.WebView;

public class SmartHomeMainActivity extends BrowserWithBarcodeActivity {
    private OrientationEventListener orientationEventListener;
    /**
     * Starts at -1, which no orientation range produces, so the first reading is always sent.
     */
    private int lastOrientation = -1;

    @Override
    protected AppJavascriptInterface createJavascriptInterface(WebView gWebView) {
        SmartHomeAppJavascriptInterface shaji = new SmartHomeAppJavascriptInterface(this);
        gWebView.addJavascriptInterface(shaji, "AndroidApp");
        return shaji;
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientationInWebApp(orientation);
            }
        };
        orientationEventListener.enable();
    }

    private void updateOrientationInWebApp(int orientation) {
        // The app counts as orientation-locked whenever a requested orientation other than
        // unspecified is set.
        setVideoOrientation(orientation, getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setVideoOrientation(int screenOrientation, boolean isAppOrientationLocked) {
        // The listener reports -1 (ORIENTATION_UNKNOWN) when the device lies flat; such readings
        // are dropped and the last code is kept.
        if(screenOrientation < 0) {
            return;
        }

        // The codes follow the ActivityInfo screen-orientation constants, and 0–45 or above 315
        // stays 1. Example: 100 gives 8, 200 gives 9, 300 gives 0 and 330 gives 1.
        int newAngle = 1;
        if(screenOrientation > 45) {
            if (screenOrientation <= 135){
                newAngle = 8; // reversed landscape
            } else if (screenOrientation <= 225) {
                newAngle = 9; // reverse portrait
            } else if (screenOrientation <= 315) {
                newAngle = 0; // landscape
            }
        }

        if(newAngle != lastOrientation) {
            lastOrientation = newAngle;
            sendOrientationToJs(newAngle, isAppOrientationLocked);
        }
    }

    private void sendOrientationToJs(int newAngle, boolean isAppOrientationLocked) {
        postToApp("javascript:window.Gira.AppLifecycleManager.orientationNotify({\"angle\":" + newAngle + ", \"isAppOrientationLocked\": " + isAppOrientationLocked + "})", "orientationChange");
    }

    @Override
    protected void onInitializeWebView(WebView gWebView) {
        super.onInitializeWebView(gWebView);

        Display display = getWindowManager().getDefaultDisplay();
        // Example: ROTATION_90 (index 1) becomes 270 degrees and so code 0; ROTATION_0 becomes 360
        // % 360 = 0 and so code 1.
        int rotation = display.getRotation();
        // Surface.ROTATION_* index to the listener's degrees; the display turns against the device.
        updateOrientationInWebApp((360 - rotation * 90) % 360);
    }

    @Override
    protected void onDestroyEx() {
        super.onDestroyEx();
        // Stops the sensor callbacks before the reference is dropped.
        orientationEventListener.disable();
        orientationEventListener = null;
    }

    @Override
    protected boolean onReceivedSslErrorAllowCancel() {
        return true;
    }
}
