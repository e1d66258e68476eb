/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): builds a data
 * item for a path from a data map.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build(), dataMap);
    }
}
