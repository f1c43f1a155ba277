/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Builds a JS object from plain Java maps, lists, strings, numbers and booleans. */
    public static WritableMap makeNativeMap(Map<String, Object> source) {
        WritableNativeMap map = new WritableNativeMap();
        if (source != null) {
            for (Map.Entry<String, Object> entry : source.entrySet()) map.values.put(entry.getKey(), toJs(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object toJs(Object value) {
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (List<Object>) value) array.values.add(toJs(item));
            return array;
        }
        // Other Number types are kept as given here, where the library turns Long, Float, Short
        // and Byte values into doubles.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) return value;
        throw new IllegalArgumentException("Not a JS value: " + value.getClass());
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
