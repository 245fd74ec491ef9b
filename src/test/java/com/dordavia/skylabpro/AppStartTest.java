/*
 * Starts the app against ClassroomServer and checks the startup: the sign-in page, the WebSocket
 * connection, the sensor listeners and the camera permission request. It then checks how
 * permission results, link clicks and activity destruction are handled.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

import com.dordavia.WebsocketClient.WebSocketManager;
import com.dordavia.manager.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartLoadsSignInAndConnectsToTheSavedServer() throws Exception {
        startApp();
        // Startup loads the bundled sign-in page into the bridge view.
        assertTrue(PageShadow.calls.contains("file:///android_asset/SignIn.html"));
        await(() -> "云端连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(WebSocketManager.WsStatus.CONNECT_SUCCESS, WebSocketManager.getInstance().getStatus());
        // Startup registers four sensor listeners.
        assertEquals(4, SensorManager.getInstance().getListenerMap().size());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
    }

    @Test
    public void onlyADeniedPermissionBringsTheSettingsPrompt() throws Exception {
        startApp();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // With request code 1 and every permission granted, neither the settings toast nor a
        // dialog may appear.
        activity.onRequestPermissionsResult(1, asked, results);
        assertFalse(toasts().contains("权限申请被拒绝提示，需进行“设置-应用程序”，手动授权！"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Denying just the first permission is enough to bring both.
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, results);
        assertTrue(toasts().contains("权限申请被拒绝提示，需进行“设置-应用程序”，手动授权！"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksStayInTheBridgeViewOnlyOnTheServer() throws Exception {
        startApp();
        WebView web = activity.findViewById(R.id.main_web);
        String own = "http://" + server.address() + "/class/1";
        // A link on the server's own address returns true and loads in the same view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
        assertEquals(own, shadowOf(web).getLastLoadedUrl());

        // Any other link is also consumed but not loaded here; it goes out as an ACTION_VIEW
        // intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void closingTheAppStopsTheSensorTimers() throws Exception {
        startApp();
        controller.pause().stop().destroy();
        // The private handler is read by reflection after destroy, under its name as it stands.
        Handler handler = ReflectionHelpers.getField(activity, "mHandle");
        Thread.sleep(50);
        // Clearing the queued messages means that any message 1002 seen afterwards was posted
        // again after destroy.
        handler.removeCallbacksAndMessages(null);
        Thread.sleep(50);
        assertFalse(handler.hasMessages(1002));
    }

    @Test
    public void loggingCanBePrepared() {
        // Only checks that prepare does not throw.
        ALog.prepare();
    }
}
