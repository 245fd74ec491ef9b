/*
 * Checks the bridge's user and experiment caches. A cached user is handed back to the page only
 * while the server is connected, and signing out with true deletes userInfo.json. Experiment data
 * is stored in a file named by its tag.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordavia.WebsocketClient.WebSocketManager;

import java.io.File;

import org.junit.Test;

public class CacheTest extends AppTestBase {

    @Test
    public void signedInUserIsCachedHandedBackAndDeletedOnSignOut() throws Exception {
        startApp();
        await(() -> WebSocketManager.getInstance().getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS);
        page.webCacheActiveUser("{\"userName\":\"student1\"}");
        page.webGetCacheActiveUser();
        // The reply is a javascript: load with a space before the call.
        assertEquals("javascript: SendCacheActiveUser({\"userName\":\"student1\"})", awaitPage("SendCacheActiveUser"));

        PageShadow.calls.clear();
        page.webReturnLoginView("true");
        awaitPage("file:///android_asset/SignIn.html");
        assertFalse(new File(app.getFilesDir(), "userInfo.json").exists());
    }

    @Test
    public void cachedUserIsNotHandedBackWithoutTheServer() throws Exception {
        startApp();
        page.webCacheActiveUser("{\"userName\":\"student1\"}");
        // An empty value follows a real one; the saved file still exists at sign-out below.
        page.webCacheActiveUser("");
        // With the WebSocket closed, the app shows a network toast and never calls
        // SendCacheActiveUser.
        WebSocketManager.getInstance().disconnect();
        page.webGetCacheActiveUser();
        await(() -> toasts().contains("网络连接失败，请重新设置网络"));
        assertFalse(PageShadow.calls.stream().anyMatch(c -> c.contains("SendCacheActiveUser")));

        // false returns to sign-in but keeps userInfo.json.
        page.webReturnLoginView("false");
        awaitPage("file:///android_asset/SignIn.html");
        assertTrue(new File(app.getFilesDir(), "userInfo.json").exists());
    }

    @Test
    public void experimentCacheIsKeptUnderItsTag() throws Exception {
        startApp();
        page.webCacheExpInfo("{\"userinfoTag\":\"exp-42\",\"step\":3}");
        // The file name is the userinfoTag value.
        assertTrue(new File(app.getFilesDir(), "exp-42").exists());
        page.webGetCacheExpInfo("{\"userinfoTag\":\"exp-42\"}");
        assertEquals("javascript: SendCacheExpInfo({\"userinfoTag\":\"exp-42\",\"step\":3})", awaitPage("SendCacheExpInfo"));
    }
}
