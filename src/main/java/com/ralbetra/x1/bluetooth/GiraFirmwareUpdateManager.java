/*
 * Exposes firmware update operations to the page's JavaScript through a WebView bridge. Firmware
 * images are copied out of the app's bundled assets into app-specific external storage, and each
 * copy is wrapped in an UploadModelAdapter that is handed to a DfuUploadController. For the STM
 * path, uploadStmFirmware first runs GiraStmFirmwareUpdate to prepare the device over GATT, and
 * only starts the upload from its ready callback. Results go back to the page by posting
 * javascript: URLs to the WebView on the UI thread.
 */
package com.ralbetra.x1.bluetooth;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.bluetooth.dfu.DfuUploadController;
import com.ralbetra.x1.bluetooth.dfu.UploadModelAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GiraFirmwareUpdateManager {

    /**
     * Supplies the list returned by getDownloadedFirmwares; it is otherwise unused here.
     */
    private final GiraBluetoothFileManager fileManager;
    private final WebView webView;
    /**
     * Shared by the two-image upload and the STM upload, so both report progress through the same
     * controller and WebView.
     */
    private final DfuUploadController mDfuUploadController;

    public GiraFirmwareUpdateManager(WebView view, Activity activity){
        webView = view;
        fileManager = new GiraBluetoothFileManager();
        mDfuUploadController = new DfuUploadController(activity.getBaseContext(), activity, view);
    }

    /**
     * Relative asset path, for example folder "abc" gives "modules/bluetooth/firmware/files/abc/",
     * to which copyFirmwareToFileSystem appends the file name.
     */
    private String getAssetsFirmwareFolder(String folderName){
        return "modules/bluetooth/firmware/files/" + folderName + "/";
    }

    /**
     * Target path under the app's external files directory; copyFirmwareToFileSystem checks it
     * against the "/firmware/" base before writing anything.
     */
    private String getFileSystemFirmwarePath(String folderName, String fileName){
        return webView.getContext().getExternalFilesDir(null) + "/firmware/" + folderName + "/" + fileName;
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing, so a folderName of "../x"
     * fails the check. The appended separator stops a sibling such as ".../fw2/a" from matching
     * base ".../fw". Any IOException is treated as outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file){
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getDownloadedFirmwares(){
        return fileManager.getFiles();
    }

    /**
     * Looks under "GiraFirmwares", not the "firmware" folder that copyFirmwareToFileSystem writes
     * to. A name that resolves outside that base returns false instead of reporting a file's
     * existence.
     */
    @JavascriptInterface
    public boolean checkIfFileExists(String fileName, String folderName){
        File file  = new File(webView.getContext().getExternalFilesDir(null) + "/GiraFirmwares//"+ folderName +"/" + fileName);
        File baseFolder = new File(webView.getContext().getExternalFilesDir(null) + "/GiraFirmwares/");
        if (!isInsideFolder(baseFolder, file)) {
            return false;
        }
        return file.exists();
    }

    /**
     * Bridge methods are not called on the UI thread, so the answer is delivered later by posting
     * loadUrl. The Booleans print as true or false literals, for example
     * onIsFirmwareAvailable(true, false, 'abc').
     */
    @JavascriptInterface
    public void isFirmwareAvailable(String firmwareNameBootloader, String firmwareFileNameApplication, final String folderName){
        final boolean bootloaderExists = checkIfFileExists(firmwareNameBootloader, folderName);
        final boolean applicationExists = checkIfFileExists(firmwareFileNameApplication, folderName);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onIsFirmwareAvailable(" + bootloaderExists + ", " + applicationExists + ", '"+ folderName + "')");
            }
        });
    }

    /**
     * Returns the external path for an asset, copying it only when no file exists there yet, so a
     * copy made earlier is reused as it is. A path outside the base folder throws
     * IllegalArgumentException before any disk access. An IOException during the copy is printed
     * and the partial copy deleted, so it is not reused; the path is returned anyway.
     */
    private String copyFirmwareToFileSystem(String folderName, String fileName){
        String assetsFirmwarePath = getAssetsFirmwareFolder(folderName) + fileName;
        String fileSystemPath = getFileSystemFirmwarePath(folderName, fileName);
        File file = new File(fileSystemPath);
        File baseFolder = new File(webView.getContext().getExternalFilesDir(null) + "/firmware/");
        if (!isInsideFolder(baseFolder, file)) {
            throw new IllegalArgumentException("Invalid firmware path: " + folderName + "/" + fileName);
        }
        if(!file.exists()){
            try {
                //create dir when not exists
                file.getParentFile().mkdirs();
                file.createNewFile();
                try (InputStream inputStream = webView.getContext().getAssets().open(assetsFirmwarePath);
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    BytesUtil.copyStream(inputStream, outputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
        return fileSystemPath;
    }

    /**
     * Both images are copied before either adapter is built, so the adapters' getFile and getUri
     * always point at the extracted files. The adapters differ only in the path and the upload
     * type they report, "Bootloader" or "Application", and the device name is always empty.
     */
    @JavascriptInterface
    public void uploadFirmware( final String firmwareFileNameBootloader, final String firmwareFileNameApplication, final String address, final String folderName ) {
        final String firmwarePathBootloader = copyFirmwareToFileSystem(folderName, firmwareFileNameBootloader);
        final String firmwarePathApplication = copyFirmwareToFileSystem(folderName, firmwareFileNameApplication);

        final UploadModelAdapter dfuModelBootloader = new UploadModelAdapter() {
            @Override
            public File getFile() { return new File(firmwarePathBootloader); }
            @Override
            public Uri getUri() { return Uri.fromFile(new File(firmwarePathBootloader)); }
            @Override
            public String getAddress() { return address; }
            @Override
            public String getDeviceName() { return ""; }
            @Override
            public String getUploadType() { return "Bootloader"; }
        };

        final UploadModelAdapter dfuModelApplication = new UploadModelAdapter() {
            @Override
            public File getFile() { return new File(firmwarePathApplication); }
            @Override
            public Uri getUri() { return Uri.fromFile(new File(firmwarePathApplication)); }
            @Override
            public String getAddress() { return address; }
            @Override
            public String getDeviceName() { return ""; }
            @Override
            public String getUploadType() { return "Application"; }
        };

        mDfuUploadController.startUploadProcess(dfuModelBootloader, dfuModelApplication);
    }

    /**
     * Runs only from the onReadyForUpload callback, after the device has acknowledged the prepare
     * command. It passes a single application image to the controller.
     */
    private void startStmUploadProcess(final String firmwareFileNameApplication, final String address, final String folderName) {
        final String firmwarePath = copyFirmwareToFileSystem(folderName, firmwareFileNameApplication);

        final UploadModelAdapter model = new UploadModelAdapter() {
            @Override
            public File getFile() { return new File(firmwarePath); }
            @Override
            public Uri getUri() { return Uri.fromFile(new File(firmwarePath)); }
            @Override
            public String getAddress() { return address; }
            @Override
            public String getDeviceName() { return ""; }
            @Override
            public String getUploadType() { return "Application"; }
        };

        Log.d("GFUM::startStmUpload", "STM Upload process is started.");
        mDfuUploadController.startStmUploadProcess(model);
    }

    /**
     * Blocks the calling bridge thread while GiraStmFirmwareUpdate connects and writes its prepare
     * command. The outcome arrives later through the callback, which may run on a Bluetooth
     * callback thread.
     */
    @JavascriptInterface
    public void uploadStmFirmware(final String firmwareFileNameApplication, final String address, final String folderName) {
        Log.d("GFUM::uploadStmFirmware", firmwareFileNameApplication + ", " + address + ", " + folderName);
        new GiraStmFirmwareUpdate(webView, address).run(new IStmFirmwareReady() {
            @Override
            public void onReadyForUpload() {
                Log.d("GFUM::onReadyForUpload", "Ready for Upload");
                startStmUploadProcess(firmwareFileNameApplication, address, folderName);
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("GFUM::onError", errorMessage);
                // Posted because onError can be called off the UI thread, and loadUrl must run on
                // the UI thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onDfuProgressChange('error', true)");
                    }
                });
            }
        });
    }

}
