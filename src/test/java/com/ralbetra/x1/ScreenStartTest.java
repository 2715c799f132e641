package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private static final String PAGE = "file:///android_asset/layout.html?version=4.1.5648";

    @Test
    public void system3000ScreenLoadsThePageWithAllBridges() {
        Page page = new Page(System3000MainActivity.class);
        assertEquals(PAGE, page.web().getLastLoadedUrl());
        assertNotNull(page.bridge("AndroidApp"));
        assertNotNull(page.bridge("AndroidBluetooth"));
        assertNotNull(page.bridge("AndroidBluetoothFirmware"));
    }

    @Test
    public void smartHomeScreenLoadsThePageWithTheAppBridge() {
        Page page = new Page(SmartHomeMainActivity.class);
        assertEquals(PAGE, page.web().getLastLoadedUrl());
        assertTrue(page.bridge("AndroidApp") instanceof SmartHomeAppJavascriptInterface);
        assertNull(page.bridge("AndroidBluetooth"));
    }
}
