/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): sends a
 * message to one node. No watch is paired here, so no node is there to receive it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(new SendMessageResult());
    }

    public static class SendMessageResult {
    }
}
