/*
 * Stand-in for Google Play services (see README, "Stand-ins"): names an API a client is built for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
