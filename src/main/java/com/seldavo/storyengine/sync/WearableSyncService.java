package com.seldavo.storyengine.sync;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * This service is primarily responsible for monitoring the data layer events
 * coming from the device and passing them on to its subclasses, such as {@link MartianSyncService}
 */
public class WearableSyncService extends WearableListenerService {

  public static final String SEPARATOR = "/";
  public static final String EXTRA_DEVICEID = "DeviceID";

  private GoogleApiClient apiClient = null;

  @Override
  public synchronized void onCreate() {
    super.onCreate();
    // The client is built after the base service is created. connect() returns before the
    // connection is established.
    this.apiClient = new GoogleApiClient.Builder(this)
        .addApi(Wearable.API)
        .build();
    this.apiClient.connect();
    Log.d(getClass().getSimpleName(), "onCreate() Called!");
  }

  @Override
  public synchronized void onDestroy() {
    super.onDestroy();
    // The client is created in onCreate(), so it is expected to exist here.
    this.apiClient.disconnect();
    Log.d(getClass().getSimpleName(), "onDestroy() Called!");
  }

  @Override
  public void onDataChanged(final DataEventBuffer dataEvents) {
    super.onDataChanged(dataEvents);
    for (final DataEvent event : dataEvents) {
      // Only changed items are routed. Deleted data items are ignored.
      if (event.getType() == DataEvent.TYPE_CHANGED) {
        // DataItem changed
        String path = event.getDataItem().getUri().getPath();
        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        handleDataEvent(path, dataMap);
      }
    }
  }

  /**
   * Used when a message event has been received.
   *
   * @param messageEvent     The message event in concern
   */
  @Override
  public void onMessageReceived(final MessageEvent messageEvent) {
    super.onMessageReceived(messageEvent);
    String path = messageEvent.getPath();
    byte[] messageData = messageEvent.getData();
    handleMessageEvent(path, messageData);
  }

  /**
   * A method called when a message event has been received.
   *
   * @param path             The path of the event.
   * @param messageData      The data of the message event.
   */
  protected void handleMessageEvent(final String path, final byte[] messageData) { }

  /**
   * A method called when a data event has been received.
   *
   * @param path             The path of the event.
   * @param dataMap The data map of the data event.
   */
  protected void handleDataEvent(final String path, final DataMap dataMap) { }
}
