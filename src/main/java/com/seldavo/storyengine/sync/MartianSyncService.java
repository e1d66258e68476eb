package com.seldavo.storyengine.sync;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasked with handling the data events coming from the device, transmitting them to the StoryState
 */

public class MartianSyncService extends WearableSyncService {
  public static final String GAME_STATE_PATH = "/martian/GAME_STATE";
  public static final String GAME_STATE_REQUEST_PATH = "/martian/GAME_STATE_REQUEST";

  public static final String ACTION_SEND_GAME_STATE
          = "com.seldavo.themartian.ACTION_SEND_GAME_STATE";

  private MartianSyncBehavior syncBehavior;
  private final List<SyncEventListener> listeners = new ArrayList<>();

  @Override
  public synchronized void onCreate() {
    // The behavior is a process-wide singleton, so a recreated service reuses the same queue. It
    // is registered before the base onCreate() runs.
    if(syncBehavior == null) syncBehavior = MartianSyncBehavior.getInstance(this);
    registerEventListener(syncBehavior);
    super.onCreate();
  }

  @Override
  public synchronized void onDestroy() {
    unregisterEventListener(syncBehavior);
    super.onDestroy();
  }

  @Override
  protected synchronized void handleDataEvent(String path, DataMap dataMap) {
    super.handleDataEvent(path, dataMap);
    // Only game-state data is dispatched. Other paths are handled by the base class alone.
    switch(path) {
      case GAME_STATE_PATH:
        for (SyncEventListener listener : getEventListeners()) {
          listener.onGameStateReceived(dataMap);
        }
        break;
    }
  }

  @Override
  protected synchronized void handleMessageEvent(String path, byte[] messageData) {
    super.handleMessageEvent(path, messageData);
    switch(path) {
      // A request triggers a full send of the queue from every listener.
      case GAME_STATE_REQUEST_PATH:
        for (SyncEventListener listener : getEventListeners()) {
          listener.onGameStateRequested(messageData);
        }
        break;
    }
  }

  @Override
  public synchronized void onPeerConnected(final Node peer) {
    super.onPeerConnected(peer);
    for (final SyncEventListener listener : listeners) {
      listener.onNewPeerConnected();
    }
  }

  /**
   * Returns the live list, not a copy.
   */
  protected synchronized List<SyncEventListener> getEventListeners() {
    return listeners;
  }

  public synchronized void registerEventListener(final SyncEventListener listener) {
    listeners.add(listener);
  }

  /**
   * Returns false when the listener was not registered.
   */
  public synchronized boolean unregisterEventListener(final SyncEventListener listener) {
    return listeners.remove(listener);
  }

  public interface SyncEventListener {

    /**
     * Called when a new game state has been received.
     * @param dataMap The data map containing the game state data.
     */
    void onGameStateReceived(final DataMap dataMap);

    /**
     * Called when a game state has been requested.
     */
    void onGameStateRequested(byte[] messageData);

    /**
     * Called when a new peer connects to the wearable network.
     */
    void onNewPeerConnected();
  }
}
