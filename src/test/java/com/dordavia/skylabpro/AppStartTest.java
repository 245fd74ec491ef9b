package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dordavia.WebsocketClient.WebSocketManager;
import com.dordavia.manager.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartLoadsSignInAndConnectsToTheSavedServer() throws Exception {
        startApp();
        assertTrue(PageShadow.calls.contains("file:///android_asset/SignIn.html"));
        await(() -> "云端连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(WebSocketManager.WsStatus.CONNECT_SUCCESS, WebSocketManager.getInstance().getStatus());
        assertEquals(4, SensorManager.getInstance().getListenerMap().size());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
    }
}
