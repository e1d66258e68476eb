/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): the string
 * entries of a data item.
 */
package com.google.android.gms.wearable;

import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    private final TreeMap<String, String> entries = new TreeMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public String getString(String key) {
        return entries.get(key);
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public int size() {
        return entries.size();
    }
}
