/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): keeps the data
 * items put on this device's data layer, one per path.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

public class DataApi {
    private final Map<String, DataItem> items = new HashMap<>();

    public synchronized PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        items.put(request.item.getUri().getPath(), request.item);
        return new PendingResult<>(request.item);
    }
}
