/*
 * Keeps one WebSocket connection to the server named by setWebscoketIP or the "iPSet" key of
 * generalInfo.json, and passes its events to a single registered listener. initClientHandler
 * closes any current socket and opens a new one. OkHttp then calls back on its own threads, and
 * each callback checks that its socket is still the one held in mWebSocket, so events from a
 * replaced or closed socket are dropped. updateSensorInfo sends SensorManager's channel-to-MAC map
 * over the current socket.
 */
package com.dordavia.WebsocketClient;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dordavia.manager.FileUtils;
import com.dordavia.manager.SensorManager;
import com.dordavia.sensor.ChannelBleDevice;
import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.SkylabApplicaiton;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与教室服务器的 WebSocket 连接 (ws://iPSet/ws)
 */
public class WebSocketManager {

    public enum WsStatus {
        CONNECT_SUCCESS, CONNECT_FAIL
    }

    private static WebSocketManager instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * The live socket, or null when there is none; callbacks compare their own socket against it
     * to ignore stale ones.
     */
    private WebSocket mWebSocket;
    /**
     * Becomes CONNECT_SUCCESS only in onOpen of the current socket; disconnect resets it without
     * telling the listener.
     */
    private WsStatus status = WsStatus.CONNECT_FAIL;
    private String websocketIp;
    private WebSocketDataListenr dataListenr;

    public static synchronized WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }
        return instance;
    }

    public void registerWebSocketDataListenr(WebSocketDataListenr listenr) {
        dataListenr = listenr;
    }

    public void unregisterWebSocketDataListenr() {
        dataListenr = null;
    }

    /**
     * @return the server's "host:port", read from generalInfo.json when not set
     */
    public String getWebsocketIp() {
        // The address is cached once read; while it stays null, for example when the file is
        // missing and jsonReadFile returns "", each call reads the file again.
        if (websocketIp == null) {
            String info = FileUtils.jsonReadFile("generalInfo.json", SkylabApplicaiton.appContext);
            if (!"".equals(info)) {
                try {
                    // The null fallback makes a missing key give null, which initClientHandler
                    // treats as having no address.
                    websocketIp = new JSONObject(info).optString("iPSet", null);
                } catch (JSONException e) {
                    ALog.e("generalInfo.json: " + e);
                }
            }
        }
        return websocketIp;
    }

    public void setWebscoketIP(String ip) {
        websocketIp = ip;
    }

    public WsStatus getStatus() {
        return status;
    }

    public synchronized void initClientHandler() {
        // Closing first keeps at most one socket open and resets status.
        disconnect();
        String ip = getWebsocketIp();
        // With no address, mWebSocket stays null, status stays CONNECT_FAIL and the listener gets
        // no call.
        if (ip == null || "".equals(ip)) {
            ALog.i("websocket: no server address");
            return;
        }
        Request request = new Request.Builder().url("ws://" + ip + "/ws").build();
        // newWebSocket connects in the background. initClientHandler and changeStatus share this
        // object's lock, so an early onOpen waits until mWebSocket holds the new socket.
        mWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                ALog.i("websocket open " + ip);
                changeStatus(webSocket, WsStatus.CONNECT_SUCCESS);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                WebSocketDataListenr listenr = dataListenr;
                if (webSocket == mWebSocket && listenr != null) {
                    listenr.OnMessageReceive(text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with normal code 1000 to finish the closing handshake,
                // then marks the connection failed.
                webSocket.close(1000, null);
                changeStatus(webSocket, WsStatus.CONNECT_FAIL);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                ALog.i("websocket failure " + t);
                changeStatus(webSocket, WsStatus.CONNECT_FAIL);
            }
        });
    }

    private synchronized void changeStatus(WebSocket webSocket, WsStatus newStatus) {
        if (webSocket != mWebSocket) {
            return;
        }
        status = newStatus;
        // Copied to a local so an unregister on another thread between the null check and the call
        // cannot cause a NullPointerException.
        WebSocketDataListenr listenr = dataListenr;
        if (listenr != null) {
            listenr.OnWebsocketStatus(newStatus == WsStatus.CONNECT_SUCCESS);
        }
    }

    public void reconnect() {
        ALog.i("websocket reconnect");
        initClientHandler();
    }

    public synchronized void disconnect() {
        if (mWebSocket != null) {
            WebSocket webSocket = mWebSocket;
            // Cleared before closing, so any later callback from the old socket fails the identity
            // check and is ignored.
            mWebSocket = null;
            webSocket.close(1000, null);
        }
        status = WsStatus.CONNECT_FAIL;
    }

    /**
     * 上报已连接的传感器: {"groupDevName":mac,"sensors":[{"channelId","mac"}]}
     */
    public void updateSensorInfo() {
        // Reads the field once so a concurrent disconnect cannot null it during the method; with
        // no socket, nothing is sent.
        WebSocket webSocket = mWebSocket;
        if (webSocket == null) {
            return;
        }
        try {
            JSONArray sensors = new JSONArray();
            // Adds one array item per entry, in the map's iteration order; an empty map sends an
            // empty "sensors" array.
            for (Map.Entry<Integer, ChannelBleDevice> entry : SensorManager.getInstance().getDeviceMap().entrySet()) {
                JSONObject sensor = new JSONObject();
                sensor.put("channelId", entry.getKey());
                sensor.put("mac", entry.getValue().mac);
                sensors.put(sensor);
            }
            JSONObject info = new JSONObject();
            info.put("groupDevName", getNewMac());
            info.put("sensors", sensors);
            webSocket.send(info.toString());
        } catch (JSONException e) {
            ALog.e("sensor info: " + e);
        }
    }

    /**
     * @return this device's Wi-Fi MAC address
     */
    public String getNewMac() {
        WifiManager wifiManager = (WifiManager) SkylabApplicaiton.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
