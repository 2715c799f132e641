/*
 * Exercises the AndroidApp JavaScript bridge of the two main activities under Robolectric: date
 * and time formatting, device facts, the repeating device date time, location reports, secure
 * string storage and the barcode scanner. Each test builds a Page for an activity, fetches a
 * bridge by its JavaScript name, and checks the javascript: URLs the page received through calls,
 * or activity state such as the requested orientation, view visibility and requested permissions.
 * The scanner tests read the activity's barcodeHandler and its camera by reflection so they can
 * feed preview frames through Robolectric's camera shadow.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.ralbetra.x1.bluetooth.GiraBluetoothManager;
import com.ralbetra.x1.stubs.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.TimeZone;

/** The AndroidApp bridge's own jobs. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    private static final String NATIVE_API = "javascript:window.Gira.NativeApi.";

    @Test
    public void deviceFactsFollowTheUsersSettings() {
        Page page = new Page(System3000MainActivity.class);
        AppJavascriptInterface app = page.bridge("AndroidApp");
        Settings.System.putString(page.activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Under the 24-hour setting and the en-US locale, 2026-12-18 13:05:00 gives 12/18/26 and
        // 13:05; a string in another layout gives empty date and time rather than an error.
        assertEquals("{\"date\":\"12/18/26\", \"time\":\"13:05\"}", app.getFormattedDateTime("2026-12-18 13:05:00"));
        assertEquals("{\"date\":\"\", \"time\":\"\"}", app.getFormattedDateTime("18.12.2026 13:05"));
        assertFalse(app.isDeviceTablet());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        assertEquals("en-US", app.getLocale());
        // This is the SDK level the test runner emulates, so it changes with the configured SDK.
        assertEquals(35, app.getApiLevel());
        TimeZone zone = TimeZone.getDefault();
        // The default zone is shared by the whole JVM, so the finally block restores it for later
        // tests; GMT+02:00 must give 2 * 3600 * 1000 = 7,200,000 milliseconds.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            assertEquals(2 * 3600 * 1000, ((GiraBluetoothManager) page.bridge("AndroidBluetooth")).getTimeZoneUTCOffset());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletTurnsFreely() {
        Page page = new Page(System3000MainActivity.class);
        assertTrue(((AppJavascriptInterface) page.bridge("AndroidApp")).isDeviceTablet());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
    }

    @Test
    public void deviceDateTimeStopsAndStartsAgain() throws Exception {
        Page page = new Page(System3000MainActivity.class).ready();
        AppJavascriptInterface app = page.bridge("AndroidApp");
        app.enableDeviceDateTime(true);
        // Turning it off right after turning it on must leave no call within 1.3 seconds; enabling
        // twice must still give exactly one setDateTime call within 1.5 seconds, so a second
        // enable does not add a second timer.
        app.enableDeviceDateTime(false);
        assertEquals("[]", page.callsWithin(1300).toString());

        app.enableDeviceDateTime(true);
        app.enableDeviceDateTime(true);
        List<String> calls = page.callsWithin(1500);
        assertEquals(calls.toString(), 1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("javascript: window.Gira.deviceDateTime.setDateTime({\"date\":\""));
    }

    @Test
    public void locationReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Page before = new Page(SmartHomeMainActivity.class).ready();
        ((SmartHomeAppJavascriptInterface) before.bridge("AndroidApp")).getLocation();
        // The first screen starts a location request and is destroyed; the new screen's calls must
        // hold only its own two answers.
        before.controller.pause().stop().destroy(); // the screen is made anew, as on a turn
        Page page = new Page(SmartHomeMainActivity.class).ready();
        page.calls(); // the screen's own orientation message
        page.location(true);
        SmartHomeAppJavascriptInterface app = page.bridge("AndroidApp");
        app.isLocationServiceOn();
        app.getLocation();
        // The fix reported after getLocation reaches the page as strings with false as the last
        // argument, where the denied case below has true.
        page.location(true, 51.2, 7.4);
        assertEquals(NATIVE_API + "onLocationServiceOn(true)\n"
                + NATIVE_API + "onLocationChanged({\"latitude\": \"51.2\", \"longitude\": \"7.4\"},false)", Page.joined(page.calls()));
    }

    @Test
    public void aDeniedLocationPermissionSendsTheEmptyLocation() {
        Page page = new Page(SmartHomeMainActivity.class).ready();
        page.calls();
        page.location(false);
        SmartHomeAppJavascriptInterface app = page.bridge("AndroidApp");
        app.isLocationServiceOn();
        app.getLocation();
        // The bridge asks for location with request code 6667; the test answers that request as
        // the system would after a denial, and the page gets empty strings with true.
        assertEquals(6667, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        page.activity.onRequestPermissionsResult(6667, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NATIVE_API + "onLocationServiceOn(false)\n"
                + NATIVE_API + "onLocationChanged({\"latitude\": \"\", \"longitude\": \"\"},true)", Page.joined(page.calls()));
    }

    @Test
    public void secureStringsRoundTripWithoutPlainTextInThePreferences() {
        AndroidKeyStoreStub.install();
        Page page = new Page(System3000MainActivity.class);
        AppJavascriptInterface app = page.bridge("AndroidApp");
        assertTrue(app.saveSecureString("user", "alice"));
        // This value holds %, ' and ", which must come back unchanged; the stored preferences must
        // hold neither plain value, and a key never saved reads as an empty string.
        assertTrue(app.saveSecureString("password", "s3cret %'\""));
        assertEquals("alice", app.getSecureString("user"));
        assertEquals("s3cret %'\"", app.getSecureString("password"));
        String stored = page.activity.getPreferences(Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("alice") || stored.contains("s3cret"));
        assertEquals("", app.getSecureString("never-saved"));
    }

    private static View scanner(Page page) {
        return page.activity.findViewById(R.id.codeScanner);
    }

    private static Camera camera(Page page) {
        // barcodeHandler and its camera field are private, so reflection reads them; the camera is
        // null whenever no scan runs.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "barcodeHandler"), "camera");
    }

    /** A preview frame (NV21) of the camera's preview size that shows a QR code of the text. */
    private static byte[] frameShowing(String text, Page page) throws Exception {
        Camera.Size size = camera(page).getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luminance plane followed by chroma data half that size, so
        // width*height*3/2 bytes; for 640 by 480 that is 460,800. The value 128 fills the chroma
        // as neutral grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is drawn: dark modules 0, light modules 255.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static Page scanning() {
        // The camera permission is granted up front so readBarcode opens the camera at once;
        // calls() then discards everything the page has received so far.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page(SmartHomeMainActivity.class).ready();
        ((AppJavascriptInterface) page.bridge("AndroidApp")).readBarcode();
        page.calls();
        return page;
    }

    @Test
    public void readBarcodeShowsTheScannerAndSendsTheDecodedText() throws Exception {
        Page page = scanning();
        assertEquals(View.VISIBLE, scanner(page).getVisibility());
        shadowOf(camera(page)).invokePreviewCallback(frameShowing("it's 100% \"X1\"", page));
        // The escaped quotes come from JSON quoting, and % arrives as %25 so that the javascript:
        // URL's percent decoding gives back the original text.
        assertEquals("javascript:window.Gira.NativeApi.onBarcodeRead(\"it's 100%25 \\\"X1\\\"\")", Page.joined(page.calls()));
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
    }

    @Test
    public void readBarcodeAsksForTheCameraAndScansOnceGranted() {
        Page page = new Page(System3000MainActivity.class).ready();
        ((AppJavascriptInterface) page.bridge("AndroidApp")).readBarcode();
        page.calls();
        // Without the camera permission the bridge asks with request code 667 and keeps the
        // scanner hidden; a granted answer must then show it.
        assertEquals(667, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
        page.activity.onRequestPermissionsResult(667, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, scanner(page).getVisibility());
    }

    @Test
    public void backHidesTheScannerAndNothingIsSent() throws Exception {
        Page page = scanning();
        ShadowCamera camera = shadowOf(camera(page));
        byte[] frame = frameShowing("ignored", page);
        // Back hides the layout; the next frame then finds it hidden, releases the camera and
        // sends nothing, though the frame holds a readable code.
        page.activity.onBackPressed();
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
        camera.invokePreviewCallback(frame);
        assertTrue(camera.isReleased());
        assertEquals("[]", page.calls().toString());
    }
}
