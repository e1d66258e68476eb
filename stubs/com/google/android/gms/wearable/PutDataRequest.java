/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): a data item
 * ready to be put on the data layer.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    final DataItem item;

    PutDataRequest(Uri uri, DataMap dataMap) {
        this.item = new DataItem(uri, dataMap);
    }
}
