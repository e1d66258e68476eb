/*
 * Stand-in for Google Play services' Wearable data layer and the paired watch (see README,
 * "Stand-ins"). No watch is paired here, so the connected node list is empty and the data and
 * message calls below reach no node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
