/*
 * Drives one session in a fixed order and prints every callback's arguments and every emitted
 * event. It builds the module through BluetoothPackage, sets up a Robolectric phone with Bluetooth
 * off, then makes the JS calls and plays the user's and the scanner's answers between them. Events
 * land in the RCTNativeAppEventEmitter lambda handed to setJSModule, and print turns each call
 * name into a Callback. The activity must be resumed before enableBluetooth, and the result is fed
 * back with the request code the module actually used.
 */
package com.pelnora.dpjlmobile.bluetooth;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;

/**
 * Plays React Native's host and the phone around BluetoothModule and prints what each callback
 * gets and each event JS receives. Run: mvn -B test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
    /**
     * A call with no arguments prints as, for example, "init -> []", which the tests read as
     * success.
     */
    private static Callback print(String call) {
        return args -> System.out.println(call + " -> " + Arrays.toString(args));
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        // The cast picks the functional interface the lambda implements, and data is cast to
        // WritableMap so its contents print through toHashMap.
        reactContext.setJSModule((RCTNativeAppEventEmitter) (name, data) ->
                System.out.println("event " + name + " " + ((WritableMap) data).toHashMap()));
        // get(0) throws here if the package logged a NameNotFoundException and returned no module.
        BluetoothModule module =
                (BluetoothModule) new BluetoothPackage().createNativeModules(reactContext).get(0);

        // The phone: Bluetooth off, one bonded printer, the Bluetooth permissions granted.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        shadowOf(application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, getCurrentActivity is null and enableBluetooth answers "Current activity
        // not available" instead of starting the request, as the tests show.
        reactContext.onHostResume(activity);

        // JS
        module.init(null, print("init"));
        module.isEnableBluetooth(print("isEnableBluetooth"));
        module.enableBluetooth(print("enableBluetooth"));
        // The user accepts the enable request.
        shadowOf(adapter).setEnabled(true);
        // The request code is read from the started intent rather than written out, so the result
        // below reaches the module's listener with the code it waits for.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        reactContext.onActivityResult(activity, requestCode, Activity.RESULT_OK, null);
        module.isEnableBluetooth(print("isEnableBluetooth"));

        module.discoverDevices(1, print("discoverDevices"));
        // This is the scan callback that discoverDevices registered on the shadow scanner, so
        // calling it plays a device answering the scan.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(0, new ScanResult(printer, null, -50, 0));
        // The sleep lets the timed stop come due, and idling the main looper then runs the work
        // that is due there, so the stop event prints before getBondedDevices.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();

        module.getBondedDevices(print("getBondedDevices"));

        // Other native code
        System.out.println("getBondedDevices(ReactContext) -> "
                + BluetoothModule.getBondedDevices(reactContext));
        // getSocket returns null without scan permission, as the tests show, so this line would
        // then throw NullPointerException.
        System.out.println("getSocket(ReactContext, printer) -> connected: "
                + BluetoothModule.getSocket(reactContext, printer).isConnected());
    }
}
