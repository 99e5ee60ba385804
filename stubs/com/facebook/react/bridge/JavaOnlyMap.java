/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A ReadableMap over plain Java values, as JavaScript's objects arrive. */
public class JavaOnlyMap implements ReadableMap {
    private final Map<String, Object> values;

    public JavaOnlyMap(Map<String, ?> values) {
        this.values = new LinkedHashMap<>(values);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }
}
