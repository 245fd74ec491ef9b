/*
 * Checks the page bridge calls that open other screens. Sub-pages and orientation pages load
 * server-relative paths, and a second sub-page request reloads the open sub-page instead of
 * starting another. A QR sign-in result is routed by its text: to the page as data, to the page as
 * a URL to load, to an outside viewer, or to an error toast.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SubPagesTest extends AppTestBase {

    private static String shownUrl(Activity activity, int webId) {
        // Gives the last URL passed to the view's load calls, as the Robolectric shadow records
        // it.
        return shadowOf((WebView) activity.findViewById(webId)).getLastLoadedUrl();
    }

    @Test
    public void subPageOpensOnTheServerIsRefreshedAndClosesFromItsPage() throws Exception {
        startApp();
        page.webOpenSubThreadWeb("{\"openSubThreadUrl\":\"/exp/1\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from the started intent stands in for the system launching it.
        ActivityController<ExpandActivity> expand = Robolectric.buildActivity(ExpandActivity.class, intent).setup();
        assertEquals("http://" + server.address() + "/exp/1", shownUrl(expand.get(), R.id.expand_web));

        shadowOf(activity).clearNextStartedActivities();
        page.webOpenSubThreadWeb("{\"openSubThreadUrl\":\"/exp/2\"}");
        await(() -> ("http://" + server.address() + "/exp/2").equals(shownUrl(expand.get(), R.id.expand_web)));
        // No new activity is started, because the open sub-page took the second path itself.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        WebView expandWeb = expand.get().findViewById(R.id.expand_web);
        String link = "http://" + server.address() + "/exp/3";
        // Every method of this proxy returns the Uri, so only getUrl is usable; a call to a method
        // with another return type would fail with a ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        shadowOf(expandWeb).getWebViewClient().shouldOverrideUrlLoading(expandWeb, request);
        assertEquals(link, shownUrl(expand.get(), R.id.expand_web));

        // The sub-page's own bridge object, looked up under the name it is registered with.
        ExpandActivity.JSInterface subPage = (ExpandActivity.JSInterface) shadowOf((WebView) expand.get().findViewById(R.id.expand_web)).getJavascriptInterface("AndroidWebView");
        subPage.webCloseSubThreadWeb();
        await(() -> expand.get().isFinishing());
    }

    @Test
    public void orientationPageOpensOnTheServer() throws Exception {
        startApp();
        page.webChangeOrientation("{\"Orientationurl\":\"/homework/3\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HomeWorkActivity homework = Robolectric.buildActivity(HomeWorkActivity.class, intent).setup().get();
        assertEquals("http://" + server.address() + "/homework/3", shownUrl(homework, R.id.homework_web));
    }

    /** Plays the QR sign-in scanner on the text and hands its result back to the app. */
    private void scanLogin(String text) {
        page.webLoginByQrCode();
        // The scanner is started for a result, so its reply must be handed back through
        // receiveResult below.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Feeds the text in as if the camera had decoded it.
        login.getCaptureHelper().onResult(text);
        assertTrue(login.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void qrSignInHandsTheScannedTextToThePage() throws Exception {
        startApp();
        scanLogin("login-token-123");
        assertEquals("javascript: UploadLoginQrCodeInfo({\"loginQrCodeInfo\":\"login-token-123\",\"groupDevName\":\"02:00:00:00:00:00\"})",
                awaitPage("UploadLoginQrCodeInfo"));

        scanLogin(server.address() + "/dislzstudentuse/7");
        awaitPage("http://" + server.address() + "/dislzstudentuse/7");

        // An address on another host goes to an outside viewer instead, and the page never loads
        // it.
        scanLogin("other.example/dislzstudentuse/7");
        assertEquals("http://other.example/dislzstudentuse/7", started(Intent.ACTION_VIEW).intent.getDataString());
        assertFalse(PageShadow.calls.contains("http://other.example/dislzstudentuse/7"));

        // An empty scan ends with a network error toast.
        scanLogin("");
        await(() -> toasts().contains("网络连接失败，请设置网络后重新扫码"));
    }
}
