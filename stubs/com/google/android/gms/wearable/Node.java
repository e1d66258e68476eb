/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): a device of
 * the wearable network.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
