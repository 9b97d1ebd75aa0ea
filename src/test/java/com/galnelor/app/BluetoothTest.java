/*
 * Drives MainActivity's Bluetooth LE bridge the way the page would, through the NymphNativeBle
 * object registered on its WebView. It then checks the outcome on Robolectric's shadow adapter,
 * scanner and GATT, and in the scripts that RecordingWebView captured. Helpers build raw
 * advertisement bytes and ScanResults and feed them to the scanner's registered callback, while
 * connectBeacon opens a GATT link with chosen services. Scripts posted to the main thread only
 * appear after scriptsOf idles the main looper, so every assertion on scripts goes through it.
 * Each test builds its own activity, so no state carries over between tests.
 */
package com.galnelor.app;

import static com.galnelor.app.RecordingWebView.scriptsOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BluetoothTest {
    /**
     * Its first three octets C0:53:14 are the address prefix that
     * foundDevicesAreNamedAndBeaconsMarked expects to be named from the address, which gives
     * GalneLor-0B0C here from the last two octets.
     */
    private static final String BEACON = "C0:53:14:0A:0B:0C";
    /**
     * An address without that prefix, so its advertisements are expected only as found devices and
     * not as telemetry.
     */
    private static final String OTHER = "11:22:33:44:55:66";

    /**
     * setup() takes the activity through its launch lifecycle, so the WebView, the bridges and the
     * launch permission request all exist before each test body runs.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothAdapter adapter = activity.mBluetoothAdapter;
    /**
     * Taken from the WebView's registered interfaces, so the tests call the same object the page
     * reaches as window.NymphNativeBle.
     */
    private final MainActivity.NymphNativeBleBridge ble =
            (MainActivity.NymphNativeBleBridge) shadowOf(activity.mWebView).getJavascriptInterface("NymphNativeBle");

    /**
     * Grants only the scan and connect permissions and turns the adapter on; tests call it before
     * anything that scans or connects.
     */
    private void ready() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Passes if any captured script contains the fragment; scriptsOf idles the main looper first,
     * so scripts posted there are counted.
     */
    private void assertSent(String fragment) {
        assertTrue(fragment, scriptsOf(activity).stream().anyMatch(js -> js.contains(fragment)));
    }

    /** An advertisement: flags, then the complete local name and manufacturer data of company 0xC053 if given. */
    private static byte[] advertisement(String name, byte[] manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each AD structure is a length byte, which counts the type byte plus the data, then the
        // type; 2, 0x01, 0x06 is a two-byte flags structure.
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        if (name != null) {
            // For "Buoy" this writes 5, then type 0x09 and the four name bytes; the length uses
            // the char count, so it matches getBytes only for single-byte characters.
            out.write(name.length() + 1);
            out.write(0x09);
            out.writeBytes(name.getBytes());
        }
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 3);
            // Type 0xFF, then company id 0xC053 little-endian as 0x53, 0xC0; this is why the
            // length above is the data length plus three.
            out.writeBytes(new byte[] {(byte) 0xFF, 0x53, (byte) 0xC0});
            out.writeBytes(manufacturerData);
        }
        return out.toByteArray();
    }

    /** Beacon telemetry: pressure hPa, 21.50 °C, 3000 mV, IR 1000 with the magnet present, accel 100, -200, 1000. */
    private static byte[] telemetry(int hpa) {
        int[] values = {hpa, 2150, 3000, 1000, 100, -200, 1000};
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Each value becomes two little-endian bytes, so -200 is written as 0x38, 0xFF and the
            // seven values fill 14 bytes.
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    private ScanResult result(String address, String deviceName, byte[] record, int rssi) {
        // A name is set on the shadow device only when one is given, so with null the advertised
        // record is the only possible source of a name.
        if (deviceName != null) {
            shadowOf(adapter.getRemoteDevice(address)).setName(deviceName);
        }
        // The record is parsed by the platform's ScanRecord, as a real scan would deliver it; the
        // last argument is the timestamp.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    private void advertise(String address, int hpa) {
        // Uses the first registered scan callback, so a scan must already be running, for example
        // one started by connect; the result carries no name and an RSSI of -60.
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                result(address, null, advertisement(null, telemetry(hpa)), -60));
    }

    private int[] lastPacket() {
        // This is the live list the shadow appends to, so later calls to scriptsOf see it grow.
        List<String> scripts = scriptsOf(activity);
        String js = scripts.get(scripts.size() - 1);
        assertTrue(js, js.contains("window.onNativeBlePacket(["));
        // Reads the numbers between the first '[' and the first ']' as comma-separated ints, which
        // is the payload passed to window.onNativeBlePacket.
        return Arrays.stream(js.substring(js.indexOf('[') + 1, js.indexOf(']')).split(","))
                .mapToInt(Integer::parseInt).toArray();
    }

    private int lastAltitude() {
        int[] packet = lastPacket();
        // Low byte first and never sign-extended: a byte 2 of 4 and a byte 3 of 1 give 260.
        return packet[2] | packet[3] << 8;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Every characteristic gets a CCCD descriptor, so whichever one the activity picks for
        // notifications has a descriptor to write ENABLE_NOTIFICATION_VALUE into.
        BluetoothGattCharacteristic c =
                new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(MainActivity.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static BluetoothGattService beaconService() {
        // Models the beacon: MainActivity's service UUID with a notifying telemetry characteristic
        // and two writable ones for stream mode and poll rate.
        BluetoothGattService service =
                new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, MainActivity.CHAR_TELEMETRY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, MainActivity.CHAR_STREAM_MODE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, MainActivity.CHAR_POLL_RATE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    /** Connects to the beacon through the bridge, and the beacon accepts with the given services. */
    private BluetoothGatt connectBeacon(BluetoothGattService service) {
        ready();
        ble.connect(BEACON);
        // Read right after connect, because connect stores the GATT it opened in this field.
        BluetoothGatt gatt = activity.mBluetoothGatt;
        // Services must be added before the connection is reported, so that discovery after
        // connecting finds them.
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection runs the activity's GATT callback; the tests that call this
        // helper assert on what that callback then sent.
        shadowOf(gatt).notifyConnection(BEACON);
        return gatt;
    }

    @Test
    public void bluetoothStateFollowsFeatureAndAdapter() {
        // The feature flag and the adapter state are each switched both ways, so each answer must
        // follow the current value rather than one read at launch.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(ble.isBleSupported());
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(ble.isBleSupported());

        shadowOf(adapter).setEnabled(true);
        assertTrue(ble.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(ble.isBluetoothEnabled());
    }

    @Test
    public void scanWaitsForPermissionsThenStarts() {
        shadowOf(adapter).setEnabled(true);
        // The launch request is kept so that a different request object afterwards proves
        // startScan asked again.
        ShadowActivity.PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
        ble.startScan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atLaunch, request);
        // Without the permissions, startScan only asks for them and starts no scan.
        assertTrue(scanner().getActiveScans().isEmpty());

        ready();
        // One result per requested permission, each 0, which is PackageManager.PERMISSION_GRANTED;
        // ready() grants them on the shadow first so later permission checks agree.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0, 0, 0});
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void scanNeedsBluetoothOn() {
        ready();
        shadowOf(adapter).setEnabled(false);
        ble.startScan();
        assertEquals("Please turn on Bluetooth to connect to GalneLor", ShadowToast.getTextOfLatestToast());
        // Turning Bluetooth on afterwards does not start the refused scan by itself.
        shadowOf(adapter).setEnabled(true);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void foundDevicesAreNamedAndBeaconsMarked() {
        ready();
        ble.startScan();
        // Appends a structure of length 9 and type 0x09 with no bytes after it, so its claimed
        // eight data bytes run past the end; the name and telemetry before it must still count.
        byte[] truncatedAtEnd = advertisement("Buoy", telemetry(1013));
        truncatedAtEnd = Arrays.copyOf(truncatedAtEnd, truncatedAtEnd.length + 2);
        truncatedAtEnd[truncatedAtEnd.length - 2] = 0x09;
        truncatedAtEnd[truncatedAtEnd.length - 1] = 0x09;
        // Batch results go through the same callback, with six cases: a device name, an advertised
        // name, the beacon address prefix, beacon manufacturer data, none of these, and a
        // truncated record.
        scanner().getScanCallbacks().iterator().next().onBatchScanResults(List.of(
                result("11:22:33:44:55:01", "Thermo", advertisement(null, null), -40),
                result("11:22:33:44:55:02", null, advertisement("DA14531 Tag", null), -41),
                result("C0:53:14:00:12:AB", null, advertisement(null, null), -42),
                result("11:22:33:44:55:04", null, advertisement(null, telemetry(1013)), -43),
                result("11:22:33:44:55:05", null, advertisement(null, null), -44),
                result("11:22:33:44:55:06", null, truncatedAtEnd, -45)));

        assertSent("onNativeBleDeviceFound('Thermo', '11:22:33:44:55:01', -40, false)");
        assertSent("onNativeBleDeviceFound('DA14531 Tag', '11:22:33:44:55:02', -41, true)");
        // Named from the address alone: no name or data, but the C0:53:14 prefix, with the last
        // two octets 12 and AB as the suffix.
        assertSent("onNativeBleDeviceFound('GalneLor-12AB', 'C0:53:14:00:12:AB', -42, true)");
        // Manufacturer data of company 0xC053 marks a beacon at any address; the suffix comes from
        // the last two octets 55 and 04.
        assertSent("onNativeBleDeviceFound('GalneLor-5504', '11:22:33:44:55:04', -43, true)");
        // With no name and no beacon sign, the label falls back to the last two octets, and the
        // device is not marked.
        assertSent("onNativeBleDeviceFound('BLE Device (55:05)', '11:22:33:44:55:05', -44, false)");
        assertSent("onNativeBleDeviceFound('Buoy', '11:22:33:44:55:06', -45, true)");
    }

    @Test
    public void scanStopsAfterThirtySecondsUnlessABeaconIsWanted() {
        ready();
        ble.startScan();
        assertEquals(1, scanner().getActiveScans().size());
        // Idling 30 seconds of main-looper time runs the delayed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(scanner().getActiveScans().isEmpty());

        ble.startScan();
        ble.stopScan();
        assertTrue(scanner().getActiveScans().isEmpty());

        // connect starts its own scan, and while that beacon is wanted the 30-second stop leaves
        // it running.
        ble.connect(BEACON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void connectEnablesTelemetryThenDisconnects() {
        // The name set here is what CONNECTED reports, while CONNECTING before it reported only
        // the address.
        shadowOf(adapter.getRemoteDevice(BEACON)).setName("Reef Beacon");
        BluetoothGatt gatt = connectBeacon(beaconService());
        assertSent("onNativeBleConnectionState('CONNECTING', '" + BEACON + "', '')");
        assertSent("onNativeBleConnectionState('CONNECTED', 'Reef Beacon', '" + BEACON + "')");
        // The last GATT write is the CCCD descriptor enabling notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertSent("onNativeBleReady(true)");

        BluetoothGattCharacteristic telemetry =
                gatt.getService(MainActivity.SERVICE_UUID).getCharacteristic(MainActivity.CHAR_TELEMETRY_UUID);
        // 200 does not fit a signed byte and is stored as -56; the packet shows 200, so bytes are
        // forwarded as unsigned.
        telemetry.setValue(new byte[] {7, (byte) 200});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, telemetry);
        assertArrayEquals(new int[] {7, 200}, lastPacket());

        ble.disconnect();
        // disconnect closes the GATT, and the last script reports DISCONNECTED with an empty name
        // and address.
        assertTrue(shadowOf(gatt).isClosed());
        List<String> scripts = scriptsOf(activity);
        assertTrue(scripts.get(scripts.size() - 1).contains("onNativeBleConnectionState('DISCONNECTED', '', '')"));
    }

    @Test
    public void withoutFff1TheFirstNotifyCharacteristicIsUsed() {
        // A service other than MainActivity's SERVICE_UUID, with a writable characteristic ahead
        // of a notifying one, so the first characteristic must be skipped.
        BluetoothGattService heartRate = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(heartRate, UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic measurement = characteristic(heartRate,
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connectBeacon(heartRate);
        // Checked on the descriptor's own value, which shows that the CCCD write went to the
        // notifying characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                measurement.getDescriptor(MainActivity.CCCD_UUID).getValue());
        assertSent("onNativeBleReady(true)");
    }

    @Test
    public void dropWhileTheBeaconIsWantedRestartsTheScan() {
        BluetoothGatt gatt = connectBeacon(beaconService());
        // The scan that connect started is stopped first, so an active scan afterwards can only be
        // one started after the drop.
        ble.stopScan();
        shadowOf(gatt).notifyDisconnection(BEACON);
        // Idling runs whatever the drop posted to the main thread before the scans are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void beaconAdvertisementsBecomeTelemetryPackets() {
        ready();
        // The link is never reported as connected here; data comes only from advertisements seen
        // by the scan that connect started.
        ble.connect(BEACON);
        advertise(BEACON, 1010);
        List<String> scripts = scriptsOf(activity);
        // The first advertisement yields two scripts: a sync that sets window.lastBleRssi and
        // reports CONNECTED and ready, with the name built from the octets 0B and 0C, then the
        // packet.
        String sync = scripts.get(scripts.size() - 2);
        assertTrue(sync, sync.startsWith("window.lastBleRssi = -60;")
                && sync.contains("onNativeBleConnectionState('CONNECTED', 'GalneLor-0B0C', '" + BEACON + "')")
                && sync.contains("onNativeBleReady(true)"));
        int[] packet = lastPacket();
        packet[1] = 0; // the sequence byte comes from the clock
        // Telemetry fields are little-endian, e.g. 2150 as 102, 8 and the 1010 hPa reading as 242,
        // 3; the altitude in bytes 2 and 3 is 0 for this first reading.
        assertArrayEquals(new int[] {0, 0, 0, 0, 102, 8, 100, 0, 56, 255, 232, 3, 230, 100, 242, 3, 232, 3, 0}, packet);

        advertise(BEACON, 1060);
        assertEquals(102, lastAltitude());
        String update = scripts.get(scripts.size() - 2);
        // Later advertisements still update the RSSI but do not report CONNECTED again.
        assertTrue(update, update.startsWith("window.lastBleRssi = -60;") && !update.contains("CONNECTED"));

        // scripts is the same live list, so its size here counts everything sent so far.
        int sent = scripts.size();
        advertise(OTHER, 1020);
        // scriptsOf idles the looper first, so the get below reads the script that was just added.
        assertEquals(sent + 1, scriptsOf(activity).size());
        assertTrue(scripts.get(sent).contains("onNativeBleDeviceFound("));
    }

    @Test
    public void streamModeAndPollRateReachTheConnectedBeacon() {
        BluetoothGatt gatt = connectBeacon(beaconService());
        // Stream mode is written as a single byte.
        ble.setStreamMode(3);
        assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());
        ble.setPollRate(500);
        // 500 is written little-endian as 0xF4, 0x01.
        assertArrayEquals(new byte[] {(byte) 0xF4, 0x01}, shadowOf(gatt).getLatestWrittenBytes());

        ble.disconnect();
        ble.setStreamMode(7);
        ble.setPollRate(100);
        // After disconnect neither write reaches the GATT, so the last written bytes are still
        // those for 500.
        assertArrayEquals(new byte[] {(byte) 0xF4, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void tareSetsTheAltitudeBaseline() {
        ready();
        ble.connect(BEACON);
        // A tare of 1000 is taken as given: against it, a 1010 reading gives 20.
        ble.tareBaseline(1000);
        advertise(BEACON, 1010);
        assertEquals(20, lastAltitude());

        ble.tareBaseline(100); // under 500: the last live reading, 1010
        advertise(BEACON, 1015);
        assertEquals(10, lastAltitude());

        // A reading under 500, which the reset below does not count as live.
        advertise(BEACON, 300);
        ble.resetTare(); // no live reading of 500 or more: 1013
        advertise(BEACON, 1023);
        assertEquals(20, lastAltitude());
    }
}
