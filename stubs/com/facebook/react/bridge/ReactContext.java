/*
 * Stand-in for React Native's type of this name: the real bridge needs its native library and a
 * JS runtime, which the JVM lacks. Only the members that this project calls.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners =
            new CopyOnWriteArraySet<>();
    private Activity currentActivity;
    private Object jsModule;

    public ReactContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host's part: the activity in front, as React Native's host reports it. */
    public void onHostResume(Activity activity) {
        // Only the activity is recorded, whereas React Native's onHostResume also calls
        // onHostResume on each lifecycle listener.
        currentActivity = activity;
    }

    /** The host's part: an activity result, handed to each listener. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** The host's part: the JS side that getJSModule hands back, in place of the JS runtime. */
    public void setJSModule(Object jsModule) {
        this.jsModule = jsModule;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // One object serves every interface, so asking for another type throws ClassCastException,
        // where React Native returns a proxy for the requested JS module.
        return jsInterface.cast(jsModule);
    }
}
