/*
 * Opens the camera, puts a new SurfaceView into the scanner layout and decodes each preview frame
 * with ZXing until one yields a code. The surface callbacks attach the preview once the surface
 * exists and release the camera when the surface goes away. The camera field is shared by all of
 * these and is null whenever no camera is held. A decoded frame releases the camera, hides the
 * layout and hands the quoted text to the activity; hiding the layout from outside is what ends a
 * scan early.
 */
package com.ralbetra.x1.data;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralbetra.x1.BrowserWithBarcodeActivity;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Shows the camera's live preview in the code scanner layout and decodes preview frames until a
 * code is read; the text goes to the page as window.Gira.NativeApi.onBarcodeRead.
 */
public class BarcodeHandler implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String LOG_TAG = "BarcodeHandler";

    private final BrowserWithBarcodeActivity activity;
    private final FrameLayout scannerLayout;
    /**
     * One reader serves every frame; it is reset after each attempt, whether or not a code was
     * found.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;

    public BarcodeHandler(BrowserWithBarcodeActivity activity, FrameLayout scannerLayout) {
        this.activity = activity;
        this.scannerLayout = scannerLayout;
    }

    public void startScanning() {
        // A scan started while another runs releases the old camera first, so the camera is not
        // opened twice.
        stopCamera();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Camera not available", e);
        }
        // Camera.open() returns null on a device without a back-facing camera, and a failure to
        // open is only logged; both end here with the layout unchanged.
        if (camera == null) {
            return;
        }
        // The preview itself starts in surfaceCreated, once the new view's surface exists;
        // removing the old views drops any earlier preview surface.
        camera.setPreviewCallback(this);
        SurfaceView preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
        scannerLayout.removeAllViews();
        scannerLayout.addView(preview);
        scannerLayout.setVisibility(View.VISIBLE);
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The activity hides the layout on back and on pause; the scan ends with it.
        if (scannerLayout.getVisibility() != View.VISIBLE) {
            stopCamera();
            return;
        }
        // Preview frames come in the default NV21 format, whose first width*height bytes are the
        // luminance plane that PlanarYUVLuminanceSource reads; the crop here is the whole frame.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (NotFoundException e) {
            // A frame without a code just waits for the next; the finally block still resets the
            // reader.
            return;
        } finally {
            reader.reset();
        }
        // The preview callback is cleared when the camera is released, so no further frame reaches
        // this method once a code is read.
        stopCamera();
        scannerLayout.setVisibility(View.INVISIBLE);
        // A JSON string is a JavaScript string literal; javascript: URLs are percent-decoded.
        String text = JSONObject.quote(result.getText()).replace("%", "%25");
        // Example: the text it's 100% "X1" is sent as "it's 100%25 \"X1\"".
        activity.postToApp("javascript:window.Gira.NativeApi.onBarcodeRead(" + text + ")", "barcodeRead");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes when the view is removed or hidden from the window; the camera is
        // released with it.
        stopCamera();
    }
}
