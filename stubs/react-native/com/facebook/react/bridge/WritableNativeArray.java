/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A JS array held as a Java list. */
public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public boolean isNull(int index) { return values.get(index) == null; }
    @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
    @Override public String getString(int index) { return (String) values.get(index); }

    @Override public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>();
        for (Object value : values) copy.add(Arguments.toJava(value));
        return copy;
    }

    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
