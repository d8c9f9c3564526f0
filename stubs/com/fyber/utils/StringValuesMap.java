// Stand-in for the Fyber SDK's StringValuesMap: a live view of a map with its values as strings.
package com.fyber.utils;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StringValuesMap extends AbstractMap<String, String> {
    private final Map<String, Object> map;

    public StringValuesMap(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entries = new LinkedHashSet<>();
        for (Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            entries.add(new SimpleImmutableEntry<>(entry.getKey(), value != null ? value.toString() : null));
        }
        return entries;
    }
}
