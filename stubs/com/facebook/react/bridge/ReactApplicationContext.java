/*
 * Stand-in for React Native's type of this name: the real bridge needs its native library and a
 * JS runtime, which the JVM lacks. Only the members that this project calls.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
