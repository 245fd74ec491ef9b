/*
 * Checks the link between the app and its server: the page saves the server address in
 * generalInfo.json and reads it back, the app opens a WebSocket to that address, server messages
 * are passed on to the page, and a dropped link is reported and reopened both on resume and on a
 * connectivity broadcast. The server's count of WebSocket connections proves each connection and
 * reconnect.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dordavia.WebsocketClient.WebSocketManager;
import com.dordavia.manager.FileUtils;
import com.dordavia.util.SPUtils;

import org.json.JSONObject;
import org.junit.Test;

public class ServerLinkTest extends AppTestBase {

    @Test
    public void pageSavesTheServerAddressAndTheAppConnectsToIt() throws Exception {
        // Consent is stored as given, so launch shows no consent dialog before the page is driven.
        SPUtils.saveFirstEnterApp(app, false);
        launch();
        page.webGeneralReadData();
        // Before any save the reply holds iPSet "null" with an unquoted key, unlike the quoted
        // form after saving.
        assertEquals("javascript: SendGeneralReadData({iPSet:\"null\"})", awaitPage("SendGeneralReadData"));

        page.webGeneralCrashData("{\"iPSet\":\"" + server.address() + "\"}");
        assertEquals(server.address(), new JSONObject(FileUtils.jsonReadFile("generalInfo.json", app)).getString("iPSet"));
        await(() -> toasts().contains("云端连接成功"));
        // Saving the address must open exactly one WebSocket connection.
        assertEquals(1, server.webSocketConnections.get());

        PageShadow.calls.clear();
        page.webGeneralReadData();
        assertEquals("javascript: SendGeneralReadData({\"iPSet\":\"" + server.address() + "\"})", awaitPage("SendGeneralReadData"));
    }

    @Test
    public void serverMessagesReachThePage() throws Exception {
        startApp();
        server.send("{\"cmd\":\"startActivity\",\"id\":7}");
        // Server messages are passed whole as the argument of SendWebSocketCommand, with no
        // javascript: prefix.
        assertEquals("SendWebSocketCommand({\"cmd\":\"startActivity\",\"id\":7})", awaitPage("SendWebSocketCommand"));
    }

    @Test
    public void droppedLinkIsToldAndReconnectsOnResumeAndOnNetworkChange() throws Exception {
        startApp();
        // The connection count is taken first, since startApp has already connected.
        int connections = server.webSocketConnections.get();
        server.dropWebSocket();
        await(() -> toasts().contains("云端连接断开"));
        assertEquals(WebSocketManager.WsStatus.CONNECT_FAIL, WebSocketManager.getInstance().getStatus());

        // Pause then resume must open exactly one new connection and end in CONNECT_SUCCESS.
        controller.pause().resume();
        await(() -> server.webSocketConnections.get() == connections + 1);
        await(() -> WebSocketManager.getInstance().getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS);

        // A connectivity broadcast must bring a further reconnect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.webSocketConnections.get() == connections + 2);
    }
}
