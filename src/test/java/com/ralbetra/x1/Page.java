package com.ralbetra.x1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts a screen as the system would and reads the javascript: calls the page got.
 */
public class Page {
    public final ActivityController<? extends BrowserActivity> controller;
    public final BrowserActivity activity;

    public Page(Class<? extends BrowserActivity> screen, Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        calls();
        System.out.println(screen.getSimpleName() + " loaded " + web().getLastLoadedUrl());
    }

    public Page(Class<? extends BrowserActivity> screen) {
        this(screen, new Intent(Intent.ACTION_MAIN));
    }

    public ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    public <T> T bridge(String name) {
        @SuppressWarnings("unchecked") T bridge = (T) web().getJavascriptInterface(name);
        return bridge;
    }

    /** The page says it is ready, as layout.html does once loaded. */
    public Page ready() {
        ((AppJavascriptInterface) bridge("AndroidApp")).appIsReady(true);
        return this;
    }

    /** Runs the main looper's due tasks one by one and returns each URL the web view loaded. */
    public List<String> calls() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(getMainLooper());
        while (!looper.isIdle()) {
            String before = web().getLastLoadedUrl();
            looper.runOneTask();
            String after = web().getLastLoadedUrl();
            if (after != before) {
                urls.add(after);
            }
        }
        return urls;
    }

    /** The calls that arrive within the given time, background threads included. */
    public List<String> callsWithin(long millis) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            urls.addAll(calls());
            Thread.sleep(20);
        }
        return urls;
    }

    /** The calls until one contains the text, or the time is out. */
    public String awaitCall(String text, long millis) throws InterruptedException {
        String calls = "";
        long end = System.currentTimeMillis() + millis;
        while (!calls.contains(text) && System.currentTimeMillis() < end) {
            calls += joined(callsWithin(100));
        }
        return calls;
    }

    /** Turns the location providers on or off and, when a place is given, moves the device there. */
    public void location(boolean on, double... latitudeLongitude) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        if (latitudeLongitude.length == 2) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(latitudeLongitude[0]);
            here.setLongitude(latitudeLongitude[1]);
            shadowOf(manager).simulateLocation(here);
        }
    }

    public static String joined(List<String> calls) {
        return String.join("\n", calls);
    }
}
