/*
 * Stand-in for Google Play services' Wearable data layer (see README, "Stand-ins"): the service
 * the data layer delivers data changes, messages and new peers to. A plain Service here, whose
 * callbacks subclasses override.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }
}
