/*
 * Drives firmware uploads through the DFU library's service and turns its listener callbacks into
 * calls to the page's onDfuProgressChange. A start method stores any follow-up image in
 * nextUpload, registers the progress listener and starts the first upload. When the library
 * reports completion, the listener either starts the stored image or unregisters itself and
 * reports 'completed'. Abort and error both clear the pending image, unregister and report
 * 'error', so a failed bootloader upload does not go on to the application image.
 */
package com.ralbetra.x1.bluetooth.dfu;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Uploads firmware images with the DFU library's service and reports to the page through
 * window.Gira.Bluetooth.NativeApi.onDfuProgressChange: (percent, false) while an image uploads,
 * ('completed', false) when the last image is done, and ('error', true) on failure or abort.
 */
public class DfuUploadController {
    private final Context context;
    private final Activity activity;
    private final WebView webView;
    /** The image to upload once the current one has completed, if any. */
    private UploadModelAdapter nextUpload;

    /**
     * Registered by each start method and unregistered only in finish, so it hears callbacks from
     * a start until completion or failure.
     */
    private final DfuProgressListenerAdapter progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            sendProgress(String.valueOf(percent), false);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // The pending image is read and cleared before upload runs, so the completion of that
            // second image ends the chain instead of uploading it again.
            UploadModelAdapter next = nextUpload;
            nextUpload = null;
            if (next != null) {
                upload(next);
            } else {
                finish();
                sendProgress("'completed'", false);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            failed();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            failed();
        }
    };

    public DfuUploadController(Context context, Activity activity, WebView webView) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Uploads the bootloader image, then the application image once the bootloader has completed.
     */
    public void startUploadProcess(UploadModelAdapter bootloader, UploadModelAdapter application) {
        // Set before the listener is registered and the bootloader started, so a completion of the
        // bootloader always finds the application image waiting.
        nextUpload = application;
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        upload(bootloader);
    }

    public void startStmUploadProcess(UploadModelAdapter application) {
        nextUpload = null;
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        upload(application);
    }

    private void upload(UploadModelAdapter model) {
        // Any type string other than exactly "Bootloader", null included, is uploaded as an
        // application image.
        int fileType = "Bootloader".equals(model.getUploadType())
                ? DfuBaseService.TYPE_BOOTLOADER : DfuBaseService.TYPE_APPLICATION;
        // With setForeground(false) and setDisableNotification(true) the service shows no progress
        // notification; progress reaches the user only through the page.
        new DfuServiceInitiator(model.getAddress())
                .setDeviceName(model.getDeviceName())
                .setForeground(false)
                .setDisableNotification(true)
                .setBinOrHex(fileType, model.getUri(), model.getFile().getPath())
                .start(activity, DfuService.class);
    }

    private void failed() {
        nextUpload = null;
        finish();
        sendProgress("'error'", true);
    }

    private void finish() {
        DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
    }

    private void sendProgress(final String value, final boolean isError) {
        // WebView methods must run on the view's own thread; posting lets progress arrive from any
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Example: at 42 percent the page gets onDfuProgressChange(42, false); 'completed'
                // and 'error' are passed with their quotes, so they reach the page as JavaScript
                // strings.
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onDfuProgressChange(" + value + ", " + isError + ")");
            }
        });
    }
}
