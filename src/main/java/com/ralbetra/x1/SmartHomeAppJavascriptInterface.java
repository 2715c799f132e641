/*
 * Extends the page bridge with device detection, location requests and a shortcut to the system
 * location settings. Detection runs on its own thread and can be stopped through the shared lookup
 * mechanism.
 */
package com.ralbetra.x1;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.ralbetra.x1.network.LocationGetter;
import com.ralbetra.x1.network.LookupMechanism;

public class SmartHomeAppJavascriptInterface extends AppJavascriptInterface {
    private final LookupMechanism lookupMechanism;

    SmartHomeAppJavascriptInterface(SmartHomeMainActivity mainAct) {
        super(mainAct);
        this.lookupMechanism = new LookupMechanism();
    }

    @JavascriptInterface
    public void xonedetect(){
        // Each call starts a new thread, and all of these threads use the single lookup mechanism
        // that stopDetecting also targets.
        new Thread(new Runnable() {
            @Override
            public void run() {
                lookupMechanism.xonedetect(getMainAct().webView);
            }
        }).start();
    }

    @JavascriptInterface
    public void stopDetecting() {
        this.lookupMechanism.stopDetecting();
    }

    @JavascriptInterface
    public void getLocation(){
        LocationGetter.startLocationRequest(this.getMainAct());
    }

    @JavascriptInterface
    public void isLocationServiceOn(){
        LocationGetter.startIsLocationServiceOnRequest(this.getMainAct());
    }

    @JavascriptInterface
    public void showLocationSetting(){
        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        this.getMainAct().startActivity( intent );
    }
}
