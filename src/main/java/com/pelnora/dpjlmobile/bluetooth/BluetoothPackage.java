/*
 * Builds the module list that React Native's host registers: a single BluetoothModule on the given
 * context, or an empty list when its constructor throws NameNotFoundException, which is logged
 * under TAG and not rethrown. The package supplies no view managers.
 */
package com.pelnora.dpjlmobile.bluetooth;

import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * React Native's host calls this to create BluetoothModule on its context.
 */
public class BluetoothPackage implements ReactPackage {
    private static final String TAG = "BluetoothPackage";

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        try {
            modules.add(new BluetoothModule(reactContext));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "BluetoothModule not created", e);
        }
        // Callers that take get(0), as the tests do, throw IndexOutOfBoundsException when the
        // constructor failed and the list is empty.
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
