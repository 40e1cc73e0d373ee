/*
 * Stand-in for React Native's type of this name: the real bridge needs its native library and a
 * JS runtime, which the JVM lacks. Only the members that this project calls.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    /** A map that keeps what is put in it, as the map JS would receive. */
    public static WritableMap createMap() {
        final HashMap<String, Object> map = new HashMap<>();
        return new WritableMap() {
            @Override
            public void putString(String key, String value) {
                map.put(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                // The value is kept as an Integer, whereas React Native's native map returns
                // numbers as Double from toHashMap.
                map.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(map);
            }
        };
    }
}
