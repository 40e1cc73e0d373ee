/*
 * Checks BluetoothModule end to end through a ReactApplicationContext whose JS emitter appends
 * "name {map}" strings to events and a callback that appends each call's arguments to calls, so
 * assertions compare the exact order of what JS would see. setUp leaves Bluetooth on, a device
 * named Printer at ADDRESS, and scan and connect permissions granted, and each test switches one
 * piece off to reach a branch. Scans are driven by calling the ScanCallback the module registered,
 * and timed stops by sleeping and then idling the main looper.
 */
package com.pelnora.dpjlmobile.bluetooth;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The map key is the device name and the value its address, so this reads "ActionFound
     * {Printer=00:11:22:33:44:55}".
     */
    private static final String FOUND = "ActionFound {Printer=" + ADDRESS + "}";

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * A call with no arguments is recorded as an empty list, which these tests treat as success,
     * and a failure as a one-element list holding its message.
     */
    private final Callback callback = args -> calls.add(Arrays.asList(args));
    private ReactApplicationContext reactContext;
    private BluetoothModule module;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        reactContext = new ReactApplicationContext(application);
        reactContext.setJSModule((RCTNativeAppEventEmitter) (name, data) ->
                events.add(name + " " + ((WritableMap) data).toHashMap()));
        // @Before runs before every test, so each test gets a new context, module and lists, and
        // get(0) throws if the package created no module.
        module = (BluetoothModule) new BluetoothPackage().createNativeModules(reactContext).get(0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    }

    @Test
    public void packageCreatesModuleNamedBluetoothThatInits() {
        assertEquals("Bluetooth", module.getName());
        module.init(null, callback);
        // With null options init answers once with no arguments.
        assertEquals(List.of(List.of()), calls);
    }

    @Test
    public void foundDeviceReachesJsOnlyWithScanPermission() {
        module.init(null, callback);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // Robolectric delivers broadcasts through the main looper, so the receiver that init
        // registered only runs once the looper is idled.
        application.sendBroadcast(found);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(FOUND), events);

        // A device without a name is reported under its address.
        String nameless = "66:77:88:99:AA:BB";
        // With no name set, the address is used as both the key and the value of the event map.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(nameless)));
        shadowOf(getMainLooper()).idle();
        String foundNameless = "ActionFound {" + nameless + "=" + nameless + "}";
        assertEquals(List.of(FOUND, foundNameless), events);

        // After the permission is withdrawn the same broadcast adds no event, so the list is
        // unchanged.
        shadowOf(application).denyPermissions(BLUETOOTH_SCAN);
        application.sendBroadcast(found);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(FOUND, foundNameless), events);
    }

    @Test
    public void withAdapterOnBluetoothIsEnabledAtOnce() {
        // With the adapter on, both calls answer at once with no arguments, and no activity is
        // needed.
        module.isEnableBluetooth(callback);
        module.enableBluetooth(callback);
        assertEquals(List.of(List.of(), List.of()), calls);
    }

    @Test
    public void withAdapterOffEachJobSaysSo() {
        // Each call answers in the order it was made, and enableBluetooth fails on the missing
        // activity before any request is made because setUp resumes none.
        shadowOf(adapter).setEnabled(false);
        module.isEnableBluetooth(callback);
        module.discoverDevices(0, callback);
        module.enableBluetooth(callback);
        assertEquals(List.of(List.of("off"), List.of("off"),
                List.of("Current activity not available")), calls);
    }

    @Test
    public void withoutAdapterEachJobSaysSoAndInitRegistersNothing() {
        // With no adapter, the checks answer "unsupported", init answers "No bluetooth support",
        // and no broadcast receiver is registered.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.isEnableBluetooth(callback);
        module.discoverDevices(0, callback);
        module.init(null, callback);
        assertEquals(List.of(List.of("unsupported"), List.of("unsupported"),
                List.of("No bluetooth support")), calls);
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void enableBluetoothAsksTheUserAndAnswersOnce() {
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes getCurrentActivity return this activity so the enable request can be started from
        // it.
        reactContext.onHostResume(activity);

        module.enableBluetooth(callback);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The module asks with request code 539, so the results below must use the same code to
        // reach its listener.
        assertEquals(539, request.requestCode);
        reactContext.onActivityResult(activity, 539, Activity.RESULT_OK, null);
        // The same result delivered twice still yields one callback, so a pending enable request
        // is answered at most once.
        reactContext.onActivityResult(activity, 539, Activity.RESULT_OK, null);
        assertEquals(List.of(List.of()), calls);

        module.enableBluetooth(callback);
        // A cancelled result answers the second request with "User refused to enable".
        reactContext.onActivityResult(activity, 539, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(List.of(), List.of("User refused to enable")), calls);
    }

    @Test
    public void discoverDevicesReportsDevicesAndStopsOnceAfterTheNewestScan() throws Exception {
        // Both calls are made before any result arrives, and the assertions below expect both to
        // be answered with no arguments but only one stop event after the newer scan.
        module.discoverDevices(1, callback);
        module.discoverDevices(2, callback);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();
        // This record advertises the name Lab, which takes precedence over the device name
        // Printer, as the first expected event shows.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {4, 0x09, 'L', 'a', 'b'});
        scan.onScanResult(0, new ScanResult(device, record, -50, 0));
        // A result without a scan record falls back to the device name and gives FOUND.
        scan.onScanResult(0, new ScanResult(device, null, -50, 0));
        // An advertisement without a name falls back to the device's name.
        ScanRecord flagsOnly = ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06});
        scan.onScanResult(0, new ScanResult(device, flagsOnly, -50, 0));
        shadowOf(getMainLooper()).idle();
        // A failure is reported as an ActionFound event carrying the error code, which is 3 for
        // SCAN_FAILED_INTERNAL_ERROR.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        // The sleep lets the newer scan's timed stop come due, and the idle then runs it on the
        // main looper.
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("ActionFound {Lab=" + ADDRESS + "}", FOUND, FOUND,
                "ActionFound {status=3}",
                "BleManagerStopScan {status=10}"), events);
        // The stop removed the scan callback from the scanner, so no scan is left running.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertEquals(List.of(List.of(), List.of()), calls);
    }

    @Test
    public void timedScanStillEndsWhenBluetoothIsTurnedOff() throws Exception {
        module.discoverDevices(1, callback);
        // Bluetooth is turned off during a timed scan with background BLE scanning unavailable,
        // and the timed stop must still fire and emit its event.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("BleManagerStopScan {status=10}"), events);
    }

    @Test
    public void discoverDevicesWithoutScanPermissionStartsNoScan() {
        shadowOf(application).denyPermissions(BLUETOOTH_SCAN);
        module.discoverDevices(0, callback);
        // Without scan permission no scan callback is registered, and the call answers
        // "unwarranted".
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(List.of(List.of("unwarranted")), calls);
    }

    @Test
    public void getBondedDevicesCallsBackWithTheBondedDevices() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(device));
        module.getBondedDevices(callback);
        // The bonded devices arrive as a JSON array of addresses in one string, here
        // ["00:11:22:33:44:55"].
        assertEquals(List.of(List.of("[\"" + ADDRESS + "\"]")), calls);
    }

    @Test
    public void otherNativeCodeGetsTheBondedDevicesAndAConnectedSocket() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // The static accessors serve other native code, returning the bonded devices as a list and
        // a socket that Robolectric reports as connected.
        assertEquals(List.of(device), BluetoothModule.getBondedDevices(reactContext));
        assertTrue(BluetoothModule.getSocket(reactContext, device).isConnected());
    }

    @Test
    public void withoutScanPermissionBondedDevicesAndSocketAreNull() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(application).denyPermissions(BLUETOOTH_SCAN);
        module.getBondedDevices(callback);
        // Without scan permission the callback gets the string "null", while the static accessors
        // return a real null.
        assertEquals(List.of(List.of("null")), calls);
        assertNull(BluetoothModule.getBondedDevices(reactContext));
        assertNull(BluetoothModule.getSocket(reactContext, device));
    }
}
