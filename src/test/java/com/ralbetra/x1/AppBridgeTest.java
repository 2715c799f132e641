package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.ralbetra.x1.stubs.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The AndroidApp bridge's own jobs. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

    @Test
    public void secureStringsRoundTripWithoutPlainTextInThePreferences() {
        AndroidKeyStoreStub.install();
        Page page = new Page(System3000MainActivity.class);
        AppJavascriptInterface app = page.bridge("AndroidApp");
        assertTrue(app.saveSecureString("user", "alice"));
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

    private static ShadowCamera camera(Page page) {
        Object handler = ReflectionHelpers.getField(page.activity, "barcodeHandler");
        return shadowOf((Camera) ReflectionHelpers.getField(handler, "camera"));
    }

    /** A preview frame (NV21) of the camera's preview size that shows a QR code of the text. */
    private static byte[] frameShowing(String text, Page page) throws Exception {
        Camera.Size size = ((Camera) ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "barcodeHandler"), "camera"))
                .getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static Page scanning() {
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
        camera(page).invokePreviewCallback(frameShowing("it's 100% \"X1\"", page));
        assertEquals("javascript:window.Gira.NativeApi.onBarcodeRead(\"it's 100%25 \\\"X1\\\"\")", Page.joined(page.calls()));
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
    }

    @Test
    public void readBarcodeAsksForTheCameraAndScansOnceGranted() {
        Page page = new Page(System3000MainActivity.class).ready();
        ((AppJavascriptInterface) page.bridge("AndroidApp")).readBarcode();
        page.calls();
        assertEquals(667, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
        page.activity.onRequestPermissionsResult(667, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, scanner(page).getVisibility());
    }

    @Test
    public void backHidesTheScannerAndNothingIsSent() throws Exception {
        Page page = scanning();
        ShadowCamera camera = camera(page);
        byte[] frame = frameShowing("ignored", page);
        page.activity.onBackPressed();
        assertEquals(View.INVISIBLE, scanner(page).getVisibility());
        camera.invokePreviewCallback(frame);
        assertTrue(camera.isReleased());
        assertEquals("[]", page.calls().toString());
    }
}
