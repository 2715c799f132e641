/*
 * Drives the AndroidBluetooth bridge of System3000MainActivity through Robolectric's Bluetooth,
 * GATT and scanner shadows and checks the javascript: URLs sent to
 * window.Gira.Bluetooth.NativeApi. It covers scanning and its permission checks, pairing and
 * unpairing through bond broadcasts, a GATT connection with writes, reads, notifications and a
 * delayed disconnect report, sharing and importing settings files through the FileProvider, and
 * location answers. Every test starts with the default adapter enabled and the FileProvider cache
 * cleared. Most build their screen through screen(), which discards the start-up calls, so each
 * assertion sees only the calls its own steps caused.
 */
package com.ralbetra.x1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ralbetra.x1.bluetooth.GiraBluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** The AndroidBluetooth bridge; Robolectric's Bluetooth shadows stand in for the devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest {
    private static final String MAC = "C4:7F:51:00:00:02";
    private static final String API = "javascript:window.Gira.Bluetooth.NativeApi.";

    private BluetoothAdapter adapter;

    @Before
    public void adapterOn() {
        // FileProvider keeps the roots it found first; each test has its own folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with the adapter on; tests that need it off switch it themselves.
        shadowOf(adapter).setEnabled(true);
    }

    private static void grantScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static Page screen() {
        Page page = new Page(System3000MainActivity.class).ready();
        // The first calls() drops what the screen sends while starting.
        page.calls();
        return page;
    }

    private BluetoothDevice device(String name) {
        // Every device in these tests has the address MAC, which is also what the bridge methods
        // are given.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement: flags 0x05 and, when given, manufacturer data of company 1412. */
    private static ScanRecord advertisement(byte... manufacturerData) {
        // A flags structure of three bytes (length 2, type 0x01, value 0x05), followed, when data
        // is given, by a manufacturer structure: a length byte, type 0xFF, the company id in
        // little-endian order, then the data. Example: two data bytes give 3 + 4 + 2 = 9 bytes,
        // with 5 as the second structure's length byte.
        byte[] record = new byte[3 + (manufacturerData.length > 0 ? 4 + manufacturerData.length : 0)];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x05;
        if (manufacturerData.length > 0) {
            record[3] = (byte) (3 + manufacturerData.length);
            record[4] = (byte) 0xFF;
            record[5] = (byte) (1412 & 0xFF);
            record[6] = (byte) (1412 >> 8);
            System.arraycopy(manufacturerData, 0, record, 7, manufacturerData.length);
        }
        return ScanRecord.parseFromBytes(record);
    }

    @Test
    public void scanResultsReachThePage() {
        grantScanning();
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        assertTrue(bluetooth.isBluetoothEnabled());
        bluetooth.setScanMode(true);
        bluetooth.startScanning();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // setScanMode(true) must select low-latency scanning on the scan actually started.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner.getActiveScans().get(0).scanSettings().getScanMode());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // Results are fed straight into the callback the bridge registered with the scanner
        // shadow.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device("Gira Dimmer"), advertisement((byte) 0x12, (byte) 0xAB), -60, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("Bob's"), advertisement(), -70, 0));
        // Manufacturer data arrives as upper-case hex, an advertisement without it gives an empty
        // string, and the apostrophe in the second name is dropped.
        assertEquals(API + "addScannedDevice('Gira Dimmer', '" + MAC + "', '12AB','true')\n"
                + API + "addScannedDevice('Bobs', '" + MAC + "', '','true')", Page.joined(page.calls()));
        bluetooth.stopScanning();
        // stopScanning must remove the bridge's callback from the scanner.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutPermissionsNoScanStarts() {
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        // Without the scan and connect permissions no scan is registered, and the permission info
        // reports false; after the grant it reports true.
        bluetooth.startScanning();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        bluetooth.getBTScanPermissionInfo();
        grantScanning();
        bluetooth.getBTScanPermissionInfo();
        // Switching the adapter off must make isBluetoothEnabled false without sending any call to
        // the page.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertFalse(bluetooth.isBluetoothEnabled());
        assertEquals(API + "onBTScanPermissionInfo({hasLocationServicesIssue: false, hasPermissions: false})\n"
                + API + "onBTScanPermissionInfo({hasLocationServicesIssue: false, hasPermissions: true})", Page.joined(page.calls()));
    }

    private static Intent bondChange(BluetoothDevice device, int from, int to) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from).putExtra(BluetoothDevice.EXTRA_BOND_STATE, to);
    }

    @Test
    public void pairAndUnpairReportTheirOutcome() {
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        BluetoothDevice device = device("Gira Dimmer");
        bluetooth.pair(MAC); // the bond cannot be started
        shadowOf(device).setCreatedBond(true);
        bluetooth.pair(MAC);
        // The first pair is answered with false; after the second, the broadcast from BOND_BONDING
        // to BOND_BONDED is followed by true.
        page.activity.sendBroadcast(bondChange(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        String pairing = API + "onPairingComplete('%s', 'Gira Dimmer', '" + MAC + "')";
        assertEquals(String.format(pairing, false) + "\n" + String.format(pairing, true), Page.joined(page.calls()));

        bluetooth.unPair(MAC); // not bonded
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // An unpair of a device that is not bonded and an unpair of a bonded device followed by
        // the broadcast back to BOND_NONE both report true.
        bluetooth.unPair(MAC);
        page.activity.sendBroadcast(bondChange(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
        String unpaired = API + "onUnPairComplete(true, '" + MAC + "')";
        assertEquals(unpaired + "\n" + unpaired, Page.joined(page.calls()));
    }

    @Test
    public void pairingANamelessDeviceIsAnswered() {
        Page page = screen();
        device(null);
        ((GiraBluetoothManager) page.bridge("AndroidBluetooth")).pair(MAC); // the bond cannot be started
        // A device without a name is reported with the text null in the name slot.
        assertEquals(API + "onPairingComplete('false', 'null', '" + MAC + "')", Page.joined(page.calls()));
    }

    @Test
    public void gattConnectionWritesReadsAndDisconnects() {
        grantScanning();
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        // A write before any connection is answered at once with false.
        bluetooth.writeValue(MAC, "01");
        assertEquals(API + "onValueWriteSent(\"" + MAC + "\", \"01\", false)", Page.joined(page.calls()));

        bluetooth.connect(MAC);
        // The bridge's connect needs the main looper to run; 300 ms of idle time lets the GATT
        // object appear on the device shadow.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        BluetoothGatt gatt = shadowOf(device("Gira Dimmer")).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service carries the write characteristic and the notifying read characteristic with
        // its client configuration descriptor, under the bridge's own UUIDs, so discovery and
        // enabling notifications can succeed.
        BluetoothGattService service = new BluetoothGattService(GiraBluetoothManager.ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GiraBluetoothManager.WriteUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GiraBluetoothManager.ReadUUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        read.addDescriptor(config);
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(read);
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        // Reporting the connection through the bridge's GATT callback is what sends onConnected.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(API + "onConnected(\"" + MAC + "\")", Page.joined(page.calls()));

        bluetooth.writeValue(MAC, "0a0B");
        bluetooth.readValue(MAC);
        read.setValue(new byte[]{0x01, 0x02});
        callback.onCharacteristicChanged(gatt, read);
        // The write goes out as bytes and comes back upper-case in onValueWrite with status 0,
        // while onValueWriteSent repeats the text as given; a notification on the read
        // characteristic reaches the page as onValueRead with the hex of its value.
        assertEquals(API + "onValueWrite(\"" + MAC + "\", \"0A0B\", true, 0)\n"
                + API + "onValueWriteSent(\"" + MAC + "\", \"0a0B\", true)\n"
                + API + "onValueReadSent(\"" + MAC + "\", true)\n"
                + API + "onValueRead(\"" + MAC + "\", \"0102\", true)", Page.joined(page.calls()));

        bluetooth.disconnect(MAC);
        // After disconnect, 2.9 seconds pass with the read still the last call; 100 ms more bring
        // onDisconnected, so the report waits about three seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(page.web().getLastLoadedUrl().contains("onValueRead"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(API + "onDisconnected(\"" + MAC + "\", \"app initiated disconnect\")", page.web().getLastLoadedUrl());
    }

    @Test
    public void settingsAreSharedThroughTheFileProvider() throws Exception {
        grantScanning();
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        // The JSON is written to export/<name> under the app's external files folder and offered
        // through a chooser around a share intent whose stream is the FileProvider URI of that
        // file.
        bluetooth.shareBtSettings("{\"rooms\":2}", "home.system3000");
        File exported = new File(page.activity.getExternalFilesDir(null), "export/home.system3000");
        assertEquals("{\"rooms\":2}", new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://gira.system3000.fileprovider/export/home.system3000", files.get(0).toString());

        // A name that climbs out of the export folder writes no file and starts no chooser.
        bluetooth.shareBtSettings("{}", "../outside.system3000");
        assertFalse(new File(page.activity.getExternalFilesDir(null), "outside.system3000").exists());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    /** Opens a shared file with the app, as a file manager would. */
    private static String importing(String name, String content) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes under the same export folder that the share test shows the provider
        // serving.
        File file = new File(context.getExternalFilesDir(null), "export/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(context, "gira.system3000.fileprovider", file);
        // The app is started with an ACTION_VIEW intent holding the content URI, as a file manager
        // would start it.
        Page page = new Page(System3000MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).ready();
        return Page.joined(page.calls());
    }

    @Test
    public void sharedSettingsFilesAreImported() throws Exception {
        // A .system3000 file is passed to onImport as JSON with its line break gone and % written
        // as %25; another extension gives ('', 0), content that is not JSON gives ('', 1), and a
        // URI without a file name also gives ('', 0).
        assertEquals(API + "onImport({\"rooms\":\"100%25\"})", importing("home.system3000", "{\"rooms\":\n\"100%\"}"));
        assertEquals(API + "onImport('', 0)", importing("home.txt", "{}"));
        assertEquals(API + "onImport('', 1)", importing("broken.system3000", "rooms"));
        Page unnamed = new Page(System3000MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.example/attachment/1"))).ready();
        assertEquals(API + "onImport('', 0)", Page.joined(unnamed.calls()));
    }

    @Test
    public void locationReachesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Page page = screen();
        // The answers of this bridge, unlike those of AndroidApp, carry no error flag after the
        // position.
        page.location(true);
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        bluetooth.isLocationServiceOn();
        bluetooth.getLocation();
        page.location(true, 51.2, 7.4);
        assertEquals(API + "onLocationServiceOn(true)\n"
                + API + "onLocationChanged({\"latitude\": \"51.2\", \"longitude\": \"7.4\"})", Page.joined(page.calls()));
    }

    @Test
    public void aLocationThatCannotBeHadIsAnsweredWithZeros() {
        Page page = screen();
        GiraBluetoothManager bluetooth = page.bridge("AndroidBluetooth");
        String zeros = API + "onLocationChanged({\"latitude\": \"0\", \"longitude\": \"0\"})";
        bluetooth.getLocation();
        // A denied answer to request code 1001 sends latitude and longitude 0.
        page.activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(zeros, Page.joined(page.calls()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permissions granted but the location service reported off, getLocation also
        // answers with zeros.
        page.location(false);
        bluetooth.getLocation();
        assertEquals(zeros, Page.joined(page.calls()));
    }
}
