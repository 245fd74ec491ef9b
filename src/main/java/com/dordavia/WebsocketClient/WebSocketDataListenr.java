/*
 * Callbacks from WebSocketManager: each text message received, and connection status, true when
 * connected.
 */
package com.dordavia.WebsocketClient;

public interface WebSocketDataListenr {
    void OnMessageReceive(String data);

    void OnWebsocketStatus(boolean status);
}
