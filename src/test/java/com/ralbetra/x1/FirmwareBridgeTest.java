/*
 * Drives the firmware bridge that the System 3000 screen gives its page, with Robolectric's
 * Bluetooth, service and broadcast shadows in place of a real device. uploadFirmware copies each
 * image out of the test assets into the app's external files directory and starts DfuService for
 * it, the bootloader first. The next step waits for the DFU service's local broadcasts, and the
 * bridge turns those broadcasts into onDfuProgressChange page calls. uploadStmFirmware runs on its
 * own thread: it opens a GATT connection, writes a command to the control point of the FE59
 * service and returns, and the device's notified reply then decides between closing the connection
 * and uploading the application, or reporting an error. The last tests check that a failed copy
 * leaves no file and that firmware folders are looked up and listed.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbetra.x1.bluetooth.GiraBluetoothManager;
import com.ralbetra.x1.bluetooth.GiraFirmwareUpdateManager;
import com.ralbetra.x1.bluetooth.dfu.DfuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The AndroidBluetoothFirmware bridge; Robolectric's Bluetooth shadows stand in for the device. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBridgeTest {
    /**
     * Every device in these tests has this address, and each upload intent and DFU broadcast must
     * carry it.
     */
    private static final String MAC = "C4:7F:51:00:00:01";
    /**
     * Prefix of the page call for DFU progress; the tests append the value and a flag, as in "42,
     * false)" or "'error', true)".
     */
    private static final String PROGRESS = "javascript:window.Gira.Bluetooth.NativeApi.onDfuProgressChange(";

    private Page page;
    private GiraFirmwareUpdateManager firmware;

    @Before
    public void startScreen() {
        // Turns the shadow default adapter on before the screen is built, so the activity finds
        // Bluetooth enabled from its first step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page = new Page(System3000MainActivity.class);
        firmware = page.bridge("AndroidBluetoothFirmware");
    }

    /** The next DFU upload started, checked against the expected image. */
    private void assertUploadStarted(int type, String file) throws Exception {
        // getNextStartedService removes and returns the oldest started service intent it has not
        // yet returned, so calls in a row check the uploads in the order the bridge started them.
        Intent upload = shadowOf(page.activity).getNextStartedService();
        assertEquals(DfuService.class.getName(), upload.getComponent().getClassName());
        assertEquals(MAC, upload.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(type, upload.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, 0));
        File copied = new File(upload.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(new File(page.activity.getExternalFilesDir(null), "firmware/fw1/" + file), copied);
        assertArrayEquals(Files.readAllBytes(new File("src/test/assets/modules/bluetooth/firmware/files/fw1/" + file).toPath()),
                Files.readAllBytes(copied.toPath()));
    }

    /** What the DFU service broadcasts about the upload. */
    private void dfuReports(String action, int data) {
        // sendBroadcastSync runs the registered receivers on this thread before it returns, so the
        // bridge has already reacted when the next assertion runs.
        LocalBroadcastManager.getInstance(page.activity).sendBroadcastSync(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, data));
    }

    @Test
    public void uploadFirmwareSendsTheBootloaderThenTheApplication() throws Exception {
        firmware.uploadFirmware("boot.bin", "app.bin", MAC, "fw1");
        assertUploadStarted(DfuBaseService.TYPE_BOOTLOADER, "boot.bin");
        // Progress 42 and then completion for the bootloader; the completion must start the
        // application upload that the next line checks.
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, 42);
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertUploadStarted(DfuBaseService.TYPE_APPLICATION, "app.bin");
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Three progress broadcasts give only two page calls, 42 and one 'completed', so the
        // bootloader's completion is not passed on to the page.
        assertEquals(PROGRESS + "42, false)\n" + PROGRESS + "'completed', false)", Page.joined(page.calls()));
    }

    @Test
    public void aFailedUploadReportsTheErrorAndStopsThere() throws Exception {
        firmware.uploadFirmware("boot.bin", "app.bin", MAC, "fw1");
        assertUploadStarted(DfuBaseService.TYPE_BOOTLOADER, "boot.bin");
        dfuReports(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        // A completion that arrives after the error must neither start the application upload nor
        // add a page call.
        dfuReports(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(null, shadowOf(page.activity).getNextStartedService());
        assertEquals(PROGRESS + "'error', true)", Page.joined(page.calls()));
    }

    /** Runs uploadStmFirmware as the page's bridge thread would. */
    private Thread startStm() {
        // uploadStmFirmware blocks while it connects, so it runs on its own thread and the test
        // thread can feed the GATT callbacks it is waiting for.
        Thread bridge = new Thread(() -> firmware.uploadStmFirmware("app.bin", MAC, "fw1"));
        bridge.start();
        return bridge;
    }

    /** The GATT of the upload's given connection attempt, once it is opened. */
    private static BluetoothGatt gattOfAttempt(int attempt) throws InterruptedException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Polls up to 200 times every 20 ms (about 4 s) until the shadow device has recorded this
        // many GATT connections; if it never does, get(attempt - 1) throws and the test fails.
        for (int i = 0; i < 200 && shadowOf(device).getBluetoothGatts().size() < attempt; i++) {
            Thread.sleep(20);
        }
        return shadowOf(device).getBluetoothGatts().get(attempt - 1);
    }

    /** The device connects and answers the prepare command with the reply. */
    private BluetoothGatt prepareStm(String reply) throws Exception {
        Thread bridge = startStm();
        BluetoothGatt gatt = gattOfAttempt(1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Builds what the device offers: the FE59 service with a writable, notifying control point
        // and its client configuration descriptor, so the bridge can switch notifications on.
        BluetoothGattService dfu = new BluetoothGattService(UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(
                UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        shadowGatt.addDiscoverableService(dfu);
        // Lets the shadow accept the bridge's request for control point notifications.
        shadowGatt.allowCharacteristicNotification(controlPoint);
        // Reports the connection to the bridge's callback, which sets off service discovery and
        // the write checked below.
        shadowGatt.notifyConnection(MAC);
        // uploadStmFirmware must return after writing its command, without waiting for the reply,
        // or this join waits out its 5 s.
        bridge.join(5000);
        assertEquals("0704", BytesUtil.bytesToHex(shadowGatt.getLatestWrittenBytes()));
        // The hex text becomes the raw bytes that the bridge reads from the characteristic when it
        // is notified.
        controlPoint.setValue(BytesUtil.hexStringToByteArray(reply));
        // The stack hands over one callback at a time on its own thread, so the disconnect that the
        // reply's handler asks for comes on that thread after the handler.
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        // One daemon thread stands for the stack's callback thread; as a daemon it does not keep
        // the test JVM alive afterwards.
        ExecutorService stack = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        // Only connection state changes are passed on, and they go through the same single thread,
        // so a disconnect asked for inside the reply handler is queued behind that handler instead
        // of running inside it.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                stack.execute(() -> app.onConnectionStateChange(g, status, newState));
            }
        });
        stack.execute(() -> app.onCharacteristicChanged(gatt, controlPoint));
        // Waits up to 150 × 20 ms (3 s) for the bridge to close the GATT; the caller checks
        // whether it did.
        for (int i = 0; i < 150 && !shadowGatt.isClosed(); i++) {
            Thread.sleep(20);
        }
        return gatt;
    }

    @Test
    public void uploadStmFirmwarePreparesTheDeviceThenUploadsTheApplication() throws Exception {
        // With the reply 600701 the bridge closes its GATT and starts the application upload.
        BluetoothGatt gatt = prepareStm("600701");
        assertUploadStarted(DfuBaseService.TYPE_APPLICATION, "app.bin");
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void uploadStmFirmwareReportsAnUnexpectedReply() throws Exception {
        // With 600702 no upload starts and the page gets the error call.
        prepareStm("600702");
        assertEquals(null, shadowOf(page.activity).getNextStartedService());
        assertEquals(PROGRESS + "'error', true)", Page.joined(page.calls()));
    }

    @Test
    public void uploadStmFirmwareReportsADeviceWithoutTheDfuService() throws Exception {
        Thread bridge = startStm();
        // The first connection offers only ServiceUUID and not the DFU service, so the bridge
        // opens a second one; after that second connection lacks the service too, the page gets
        // the error.
        for (int attempt = 1; attempt <= 2; attempt++) {
            BluetoothGatt gatt = gattOfAttempt(attempt);
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GiraBluetoothManager.ServiceUUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(MAC);
        }
        bridge.join(5000);
        assertEquals(null, shadowOf(page.activity).getNextStartedService());
        assertEquals(PROGRESS + "'error', true)", Page.joined(page.calls()));
    }

    @Test
    public void anImageThatCannotBeCopiedLeavesNoFileToReuse() {
        // app-9.bin is missing from the test assets, so the copy fails, and no partial file may
        // stay behind at the destination.
        firmware.uploadFirmware("boot.bin", "app-9.bin", MAC, "fw1");
        assertFalse(new File(page.activity.getExternalFilesDir(null), "firmware/fw1/app-9.bin").exists());
    }

    @Test
    public void firmwareFilesAreListedAndLookedUpInsideTheirFolder() throws Exception {
        File downloads = new File(Environment.getExternalStorageDirectory(), "GiraFirmwares");
        // createNewFile throws when the parent folder is missing, so this relies on GiraFirmwares
        // already existing on external storage once the screen has started.
        assertTrue(new File(downloads, "fw-2.bin").createNewFile());
        // Files in that folder are listed by name as a JSON array.
        assertEquals("[\"fw-2.bin\"]", firmware.getDownloadedFirmwares());

        File folder = new File(page.activity.getExternalFilesDir(null), "GiraFirmwares/fw1");
        assertTrue(folder.mkdirs() && new File(folder, "boot.bin").createNewFile());
        // fw1 holds boot.bin but not app.bin, so the answer is (true, false, 'fw1').
        firmware.isFirmwareAvailable("boot.bin", "app.bin", "fw1");
        // This folder text resolves from GiraFirmwares back to the external files directory
        // itself; the bridge answers false for both images and gives the text back unchanged.
        firmware.isFirmwareAvailable("boot.bin", "app.bin", "../GiraFirmwares/fw1/../..");
        assertEquals("javascript:window.Gira.Bluetooth.NativeApi.onIsFirmwareAvailable(true, false, 'fw1')\n"
                + "javascript:window.Gira.Bluetooth.NativeApi.onIsFirmwareAvailable(false, false, '../GiraFirmwares/fw1/../..')",
                Page.joined(page.calls()));
    }
}
