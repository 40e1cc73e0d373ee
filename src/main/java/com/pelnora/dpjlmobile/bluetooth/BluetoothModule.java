/*
 * A React Native module, registered as "Bluetooth", that lets JS check and enable the Bluetooth
 * adapter, find nearby devices, list bonded devices and open RFCOMM sockets. Found devices reach
 * JS as "ActionFound" events holding one name-to-address entry, from two sources: the broadcast
 * receiver that init registers, and the BLE scan callback that discoverDevices starts.
 * enableBluetooth parks its callback in a field, and the activity result listener resolves it once
 * the system dialog closes. Each timed scan claims a new scanSessionId so that only the latest
 * scan's timer stops the scanner and emits "BleManagerStopScan". The adapter is fetched lazily and
 * cached for all methods except isEnableBluetooth.
 */
package com.pelnora.dpjlmobile.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothModule extends ReactContextBaseJavaModule {
    private Context context;

    /**
     * These codes go to a callback as its first argument to report failure, while a call to invoke
     * with no arguments means success.
     */
    private static final String BLUETOOTH_OFF="off";
    private static final String UNSUPPORTED_BLUETOOTH="unsupported";
    private static final String SCAN_PERMISSION_UNWARRANTED ="unwarranted";

    private static final int COUNT = 1;
    private static final int DELAY = 2000;
    private static final int REQUEST_ENABLE_BT = 1;


    /**
     * This is read once, when the module is built, and may be null then; the methods below ask
     * getCurrentActivity() again each time instead.
     */
    final Activity activity = getCurrentActivity();


    /**
     * Every timed scan increments this before it sleeps, and a timer stops the scan only if the
     * value is still its own, so a newer scan cancels the stop of an older one.
     */
    protected AtomicInteger scanSessionId = new AtomicInteger();

    private static final int SCAN_REQUEST_CODE = 540;

    /**
     * This request code is passed to startActivityForResult by enableBluetooth and matched in
     * onActivityResult to pick out the enable dialog's result.
     */
    private static final int ENABLE_REQUEST = 539;
    /**
     * getSocket connects to this service UUID on the remote device through
     * createRfcommSocketToServiceRecord.
     */
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String TAG = "BluetoothModule";
    private BluetoothManager bluetoothManager;

    private static final int REQUEST_BLUETOOTH = 101;

    /**
     * This is filled on first use by getBluetoothAdapter and stays null on hardware without
     * Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * This holds the JS callback while the enable dialog is open; it is set only by
     * enableBluetooth and cleared after it fires.
     */
    private  Callback enableBluetoothCallback;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"onReceive");
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Without BLUETOOTH_SCAN the device is dropped silently and no event is sent. The
                // check runs on every API level.
                if ( ActivityCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                    return ;
                }
                String deviceName = device.getName();
                String macAddress = device.getAddress();
                Log.i(TAG,"device name is "+ deviceName);
                Log.i(TAG,"device mac address " + macAddress);
                // Report the device to JS as a name -> address entry; a device without a name is
                // keyed by its address
                WritableMap params = Arguments.createMap();
                params.putString(deviceName != null ? deviceName : macAddress,macAddress);

                sendEvent("ActionFound",params);
            }
        }
    };

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener(){
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
            Log.i(TAG,"requestCode is "+ resultCode);
            // Results with another request code, or with no pending callback, are ignored, which
            // leaves other activities' results to their own handlers.
            if (requestCode == ENABLE_REQUEST && enableBluetoothCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    enableBluetoothCallback.invoke();
                } else {
                    enableBluetoothCallback.invoke("User refused to enable");
                }
                // A React Native callback may be invoked only once, so clearing it here stops a
                // later result from firing it again.
                enableBluetoothCallback = null;
            }
        }

    };
    /**
     * Registering the listener here lets the result of the enable dialog, which is delivered to
     * the activity, reach this module.
     */
    public BluetoothModule(ReactApplicationContext reactContext) throws PackageManager.NameNotFoundException {
        super(reactContext);
        context = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * Events go through RCTNativeAppEventEmitter, and JS listeners subscribe by eventName; params
     * may be null.
     */
    public void sendEvent(String eventName, @Nullable WritableMap params) {
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);

    }
    /**
     * init must run before device broadcasts can reach JS. Each call registers the receiver again,
     * and options is not read.
     */
    @ReactMethod
    public void init(ReadableMap options,Callback callback){

        Log.d(TAG,"start");


        if (getBluetoothAdapter() == null) {
            Log.d(TAG, "No bluetooth support");
            callback.invoke("No bluetooth support");
            return;
        }

        // mReceiver is registered twice, once per filter. It acts only on ACTION_FOUND, which the
        // first filter takes.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver,filter);

        IntentFilter statusFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        statusFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(mReceiver, statusFilter);

        // An empty invoke tells JS that the receiver is in place.
        callback.invoke();
        Log.d(TAG,"BleManager initialized");
    }
    /**
     * When the adapter is null the cache stays empty, so every later call asks BluetoothManager
     * again and gets null again.
     */
    private BluetoothAdapter getBluetoothAdapter(){
        if(bluetoothAdapter == null){
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return  bluetoothAdapter;
    }

    /**
     * The answer comes through the callback: UNSUPPORTED_BLUETOOTH with no adapter, BLUETOOTH_OFF
     * when it is disabled, and no argument when it is on.
     */
    @ReactMethod
    public void isEnableBluetooth(Callback callback)
    {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            callback.invoke(UNSUPPORTED_BLUETOOTH);
            return;
        }

        if (!mBluetoothAdapter.isEnabled()){
            callback.invoke(BLUETOOTH_OFF);
            return;
        }

        callback.invoke();
    }

    /**
     * When Bluetooth is already on, success comes at once. Otherwise the system enable dialog is
     * launched and the callback waits for mActivityEventListener, which reports success or "User
     * refused to enable".
     */
    @ReactMethod
    public void  enableBluetooth(Callback enableBluetoothCallback)
    {

        if (getBluetoothAdapter() == null) {
            Log.d(TAG, "No bluetooth support");
            enableBluetoothCallback.invoke(UNSUPPORTED_BLUETOOTH);
            return;
        }
        if (!getBluetoothAdapter().isEnabled()) {

            // The callback is stored before the dialog starts so that onActivityResult can find
            // it.
            this.enableBluetoothCallback = enableBluetoothCallback;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (getCurrentActivity() == null) {
                enableBluetoothCallback.invoke("Current activity not available");
            } else {
                try {
                    getCurrentActivity().startActivityForResult(intent, ENABLE_REQUEST);
                } catch (Exception e) {
                    enableBluetoothCallback.invoke("Current activity not available");
                }
            }
        } else {
            enableBluetoothCallback.invoke();
        }

    }

    @Override
    public String getName(){
        return "Bluetooth";
    }

    /**
     * For example, an advertisement named "Printer" yields the event {"Printer": <its address>}.
     * Each device arrives as its own event, so JS gets repeats when a device is seen again or two
     * devices share a name.
     */
    private void onDiscoveredPeripheral(ScanResult result) {
        String macAddress;

        Log.i(TAG, "onDiscoveredPeripheral");

        ScanRecord advertisement = result.getScanRecord();
        String deviceName ;
        // The name comes from the advertisement record first. Without a name there, the device's
        // own name is used if BLUETOOTH_CONNECT is granted and it has one; otherwise the result's
        // string form stands in.
        if (advertisement != null && advertisement.getDeviceName() != null) {
            Log.i(TAG,"no permission part");
            deviceName = advertisement.getDeviceName();
        } else {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && result.getDevice().getName() != null) {
                Log.i(TAG,"permission part");
                deviceName =  result.getDevice().getName();
            }
            else{
                Log.i(TAG,"other part");
                deviceName = result.toString();
            }
        }
        macAddress = result.getDevice().getAddress();
        WritableMap params = Arguments.createMap();
        // The device name is the key and the MAC address is the value, the same shape that
        // mReceiver sends.
        params.putString(deviceName,macAddress);

        sendEvent("ActionFound",params);
    }

    /**
     * Scan results are moved onto the UI thread, so onDiscoveredPeripheral and its events run
     * there, not on the scanner's thread.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDiscoveredPeripheral(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (results.isEmpty()) {
                        return;
                    }
                    for (ScanResult result : results) {
                        onDiscoveredPeripheral(result);
                    }
                }
            });
        }

        // The failure also goes out as "ActionFound", but with a "status" key holding the error
        // code, so JS tells it apart from a device entry by that key.
        @Override
        public void onScanFailed(int errorCode) {
            Log.i(TAG, "onScanFailed");
            WritableMap params = Arguments.createMap();
            params.putInt("status",errorCode);
            sendEvent("ActionFound",params);
        }
    };
    /**
     * The callback fires once, when the scan starts or is refused. The end of a timed scan is
     * reported separately by the "BleManagerStopScan" event. With scanSeconds at 0 or below no
     * timer is armed, and the scan keeps running.
     */
    @ReactMethod
    public void discoverDevices(final int scanSeconds, Callback callback) {
        Log.d(TAG,"discover devices");

        // Default settings and a null filter list make the scan report every advertising device.
        final ScanSettings.Builder settings = new ScanSettings.Builder();

        if (getBluetoothAdapter() == null) {
            Log.d(TAG, "No bluetooth support");
            callback.invoke(UNSUPPORTED_BLUETOOTH);
            return;
        }


        // With Bluetooth off the method only reports BLUETOOTH_OFF, and no scan or timer starts.
        if(!getBluetoothAdapter().isEnabled()){
            callback.invoke(BLUETOOTH_OFF);
        }
        else{

            // From Android 12, scanning needs the BLUETOOTH_SCAN runtime permission. Without it no
            // scan is started and the callback gets SCAN_PERMISSION_UNWARRANTED, but the stop timer
            // below is still armed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
                    Log.d(TAG,"discover permission part");
                    getBluetoothAdapter().getBluetoothLeScanner().startScan(null, settings.build(), mScanCallback);
                    callback.invoke();
                }
                else{
                    callback.invoke(SCAN_PERMISSION_UNWARRANTED);
                }
            }
            else{
                Log.d(TAG,"discover no permission part");
                getBluetoothAdapter().getBluetoothLeScanner().startScan(null,settings.build(),mScanCallback);
                callback.invoke();
            }
            if (scanSeconds > 0) {
                // Stop the scan after scanSeconds unless a newer scan session has started
                Thread thread = new Thread() {
                    // This initializer runs on the calling thread when the Thread object is built,
                    // so the session is claimed before the sleep. For example, scan A claims 1 and
                    // scan B then claims 2; when A's timer wakes it sees 2, not 1, and does
                    // nothing, and only B's timer stops the scan.
                    private int currentScanSession = scanSessionId.incrementAndGet();

                    @Override
                    public void run() {

                        try {
                            // An interrupt is swallowed, so the timer goes on to the stop step
                            // early rather than dropping it.
                            Thread.sleep(scanSeconds * 1000);
                        } catch (InterruptedException ignored) {
                        }

                        // The stop and its event run on the UI thread, the same thread as the scan
                        // result handling.
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "time to stop");
                                if (scanSessionId.intValue() == currentScanSession) {

                                    // With Bluetooth turned off there is no scanner and no scan
                                    // left to stop.
                                    BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        if ( ActivityCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                                                && scanner != null){
                                            scanner.stopScan(mScanCallback);
                                        }
                                    }
                                    else if (scanner != null){
                                        scanner.stopScan(mScanCallback);
                                    }


                                    WritableMap params = Arguments.createMap();
                                    // The stop event always carries this fixed status, whether or
                                    // not a scanner was stopped.
                                    params.putInt("status",10);

                                    sendEvent("BleManagerStopScan",params);
                                }
                            }
                        });
                    }
                };
                thread.start();
            }
        }
    }


    /**
     * On Android 12 and above without BLUETOOTH_SCAN, JS gets the string "null". Otherwise it gets
     * a JSON array string of bonded MAC addresses, with no bonded devices giving "[]".
     */
    @ReactMethod
    public void getBondedDevices(Callback callback) throws JSONException {
        Set<BluetoothDevice> setPairedDevices = null;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
                setPairedDevices =  manager.getAdapter().getBondedDevices();
            }
        } else {
            setPairedDevices =  manager.getAdapter().getBondedDevices();
        }

        if(setPairedDevices ==  null) {
            callback.invoke("null");
            return;
        }



        JSONArray mylist = new JSONArray();
        for(BluetoothDevice bt : setPairedDevices){
            mylist.put(bt.getAddress());
        }

        // The bridge takes no JSONArray, so JS gets the addresses as a JSON string.
        callback.invoke(mylist.toString());
    }

    /**
     * This static form serves native callers. It returns null, not an empty list, when
     * BLUETOOTH_SCAN is missing on Android 12 and above, and it copies the bonded set into a new
     * list.
     */
    public static List<BluetoothDevice> getBondedDevices(ReactContext context){
        final List<BluetoothDevice> btDeviceList = new ArrayList<>();
        Set<BluetoothDevice> setPairedDevices = null;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                setPairedDevices =  manager.getAdapter().getBondedDevices();
            }
        } else {
            setPairedDevices = manager.getAdapter().getBondedDevices();
        }

        if(setPairedDevices ==  null) return null;

        for(BluetoothDevice bt : setPairedDevices){
            btDeviceList.add(bt);
        }


        return btDeviceList;
    }

    /**
     * The socket comes back connected, and the caller owns it and must close it. connect() blocks
     * the calling thread. A null result means the Android 12 permission check failed and no socket
     * was created.
     */
    public static BluetoothSocket getSocket(ReactContext context,BluetoothDevice bluetoothDevice) throws IOException {
        BluetoothSocket btSocket = null;

        //check Build version here to cope with later API levels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
                btSocket = bluetoothDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
            }
    }
    else{
        btSocket = bluetoothDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
    }

    // On this path no socket was created, so there is nothing to connect or close.
    if(btSocket==null) return null;

        // connect() blocks until the RFCOMM link is up and throws IOException on failure, which
        // reaches the caller once the socket is closed.
        try {
            btSocket.connect();
        } catch (IOException e) {
            btSocket.close();
            throw e;
        }

        return btSocket;

    }

}
