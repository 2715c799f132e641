/*
 * Starts both main screens through Robolectric and checks what reaches the page. Each screen loads
 * layout.html and registers its bridges. Lifecycle, network, Bluetooth, permission and orientation
 * events become AppLifecycleManager page calls, which wait until the page reports it is ready. The
 * web view's clients decide about links, SSL errors, camera access and the keyboard type of input
 * fields. Page builds each screen and collects the page calls by running the main looper's tasks.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.Surface;
import android.view.OrientationEventListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Both screens as the system starts them, and the page calls of their lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The page URL carries a version query, so the load check has to match this exact text.
     */
    private static final String PAGE = "file:///android_asset/layout.html?version=4.1.5648";
    private static final String LIFECYCLE = "javascript:window.Gira.AppLifecycleManager.";

    /**
     * Marks the page ready and then calls onPageFinished as the web view would once layout.html
     * has loaded.
     */
    private static Page loaded(Class<? extends BrowserActivity> screen) {
        Page page = new Page(screen).ready();
        page.web().getWebViewClient().onPageFinished(page.activity.webView, PAGE);
        return page;
    }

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

    @Test
    public void messagesWaitUntilThePageIsReady() {
        Page page = new Page(System3000MainActivity.class);
        // Sent before the page is ready, the message gives no call yet; it is held back and
        // delivered after ready().
        page.activity.networkNotify(2);
        assertEquals("[]", page.calls().toString());
        page.ready();
        assertEquals(LIFECYCLE + "networkNotify(2)", Page.joined(page.calls()));
    }

    @Test
    public void pauseResumeAndBackReachThePage() {
        Page page = loaded(System3000MainActivity.class);
        page.controller.pause();
        page.controller.resume();
        // The background call has a space after "javascript:" and the resume call does not; the
        // expected text has to match both exactly.
        assertEquals("javascript: window.Gira.AppLifecycleManager.goingToBackground()\n" + LIFECYCLE + "comingBackToLife()",
                Page.joined(page.calls()));
        page.activity.onBackPressed();
        // Only the start is compared, because more text follows the semicolon of the back call.
        assertTrue(page.web().getLastLoadedUrl().startsWith(LIFECYCLE + "nativeBackPressed();"));
    }

    @Test
    public void connectivityAndBluetoothChangesReachThePage() {
        Page page = loaded(System3000MainActivity.class);
        Context context = page.activity.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network leads to networkNotify(2), and the Bluetooth broadcast with
        // STATE_OFF leads to bluetoothNotify(0), in that order.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(LIFECYCLE + "networkNotify(2)\n" + LIFECYCLE + "bluetoothNotify(0)", Page.joined(page.calls()));
    }

    @Test
    public void aDeniedPermissionIsReported() {
        Page page = new Page(System3000MainActivity.class).ready();
        // The denied result for this request code reaches the page as permissionNotify(false).
        page.activity.onRequestPermissionsResult(666, new String[]{"android.permission.BLUETOOTH_SCAN"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(LIFECYCLE + "permissionNotify(false)", Page.joined(page.calls()));
    }

    @Test
    public void mapsLinksOpenTheMapsAppAndSslErrorsCancelTheLoad() {
        Page page = new Page(SmartHomeMainActivity.class);
        // Registers a maps activity with an https view filter so that the package manager can find
        // an app to open the link with.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(maps, view);
        WebViewClient client = page.web().getWebViewClient();
        // The maps link is taken over (true) and opened in the maps package with the same URL; any
        // other https address returns false, so the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, "https://www.google.com/maps/place/Radevormwald"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", opened.getPackage());
        assertEquals("https://www.google.com/maps/place/Radevormwald", opened.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page.activity.webView, "https://example.org/"));

        boolean[] cancelled = {false};
        // The SSL error is null, so this passes only if the client cancels without reading the
        // error.
        client.onReceivedSslError(page.activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Sends a video capture request from the given origin through the chrome client and reports
     * whether grant was called.
     */
    private static boolean cameraGranted(Page page, String origin) {
        boolean[] granted = {false};
        page.web().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = true;
            }

            @Override
            public void deny() {
            }
        });
        return granted[0];
    }

    @Test
    public void onlyTheAppsOwnPageGetsTheCamera() {
        Page page = new Page(SmartHomeMainActivity.class);
        assertTrue(cameraGranted(page, "file:///"));
        assertFalse(cameraGranted(page, "https://example.org/"));
    }

    /**
     * onCreateInputConnection may rewrite inputType in the EditorInfo passed to it; the rewritten
     * value is returned.
     */
    private static int keyboardFor(Page page, int inputType) {
        EditorInfo field = new EditorInfo();
        field.inputType = inputType;
        page.activity.webView.onCreateInputConnection(field);
        return field.inputType;
    }

    @Test
    public void numberFieldsGetTheHiddenNumberPadAndPhoneFieldsKeepTheirs() {
        Page page = new Page(System3000MainActivity.class);
        // A decimal number field becomes a number field with the password variation; a phone field
        // keeps its type.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                keyboardFor(page, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        assertEquals(InputType.TYPE_CLASS_PHONE, keyboardFor(page, InputType.TYPE_CLASS_PHONE));
    }

    @Test
    public void aTurnedDisplayIsSentAsLandscapeAtStart() {
        // The display is turned to 90° before the screen starts, and the first page call reports
        // angle 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Page page = new Page(SmartHomeMainActivity.class).ready();
        assertEquals(LIFECYCLE + "orientationNotify({\"angle\":0, \"isAppOrientationLocked\": false})",
                page.calls().get(0));
    }

    @Test
    public void rotationIsSentOncePerAngleCode() {
        Page page = new Page(SmartHomeMainActivity.class).ready();
        // The listener is a private field of the activity, so reflection fetches it in order to
        // feed readings straight to it.
        OrientationEventListener sensor = ReflectionHelpers.getField(page.activity, "orientationEventListener");
        for (int degrees : new int[]{100, 120, -1, 200, 300, 350}) {
            sensor.onOrientationChanged(degrees);
        }
        String notify = LIFECYCLE + "orientationNotify({\"angle\":%d, \"isAppOrientationLocked\": false})";
        // Six readings give only five calls, with codes 1, 8, 9, 0 and 1; code 1 is sent twice, so
        // a code is dropped only when it equals the code sent just before it.
        assertEquals(String.join("\n", String.format(notify, 1), String.format(notify, 8), String.format(notify, 9),
                String.format(notify, 0), String.format(notify, 1)), Page.joined(page.calls()));
    }
}
