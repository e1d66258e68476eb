/*
 * Stand-in for Google Play services (see README, "Stand-ins"): the result of a data layer call.
 * Calls complete at once here, so await() hands back the result directly.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
