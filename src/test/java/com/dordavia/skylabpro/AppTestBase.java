/*
 * Test base that runs MainActivity under Robolectric against a local ClassroomServer. Before each
 * test it resets the app's singletons and FileProvider's cache, then starts the server. startApp
 * saves the server address and launches the app. Tests then call the bridge object in page and
 * read the page's side through PageShadow.calls, toasts and started. After each test the activity
 * is destroyed if still alive and the server is stopped. The waiting helpers rely on await, which
 * drives the main looper in 20 ms steps for up to 10 seconds.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import classroom.ClassroomServer;

import com.dordavia.WebsocketClient.WebSocketManager;
import com.dordavia.audio.RecordThreadManager;
import com.dordavia.manager.FileUtils;
import com.dordavia.manager.SensorManager;
import com.dordavia.util.SPUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app from its launcher activity against the classroom-server stand-in; the test plays
 * the page through the AndroidWebView bridge and reads what the app hands the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PageShadow.class)
public abstract class AppTestBase {

    /** Records every javascript: load and evaluated script, in order. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Static, so every shadow instance shares it, which is why startServer clears it for each
         * test; the copy-on-write list lets test loops iterate while the app appends.
         */
        public static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            calls.add(url);
            // Calling through keeps ShadowWebView's own record, such as the last loaded URL that
            // some tests check.
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ClassroomServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainActivity.JSInterface page;

    @Before
    public void startServer() throws Exception {
        // Each of these classes keeps its singleton in a static instance field; clearing it gives
        // every test fresh managers instead of ones left from the previous test.
        for (Class<?> c : new Class<?>[]{WebSocketManager.class, SensorManager.class, RecordThreadManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // FileProvider caches path roots by authority in a static map; a new map makes URIs
        // resolve against this test's app.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        PageShadow.calls.clear();
        server = new ClassroomServer();
        server.start();
        // Tells the app that Bluetooth is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() throws Exception {
        // Skipped when a test has already destroyed the activity.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts the app as its launcher does, past the consent, with the server address saved. */
    protected void startApp() throws Exception {
        // Saving false marks the first start as done.
        SPUtils.saveFirstEnterApp(app, false);
        // The app reads the server address from iPSet in generalInfo.json.
        FileUtils.jsonWriteFile(new JSONObject().put("iPSet", server.address()), "generalInfo.json", app);
        launch();
        // Returns only once the server sees the WebSocket open, or fails after 10 seconds.
        await(server::webSocketOpen);
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge object registered under AndroidWebView; tests call it as the page's
        // JavaScript would.
        page = (MainActivity.JSInterface) shadowOf((WebView) activity.findViewById(R.id.main_web)).getJavascriptInterface("AndroidWebView");
    }

    /** The texts of the toasts shown, in order. */
    protected List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Each toast's text is read by reflection from its shadow.
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    /** The next activity that the app started for a result with the class or action. */
    protected ShadowActivity.IntentForResult started(String classOrAction) {
        ShadowActivity.IntentForResult started;
        // Runs queued main-thread work first, so pending starts are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents whose action and class name both fail to match are consumed and skipped.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!classOrAction.equals(started.intent.getAction())
                && (started.intent.getComponent() == null || !classOrAction.equals(started.intent.getComponent().getClassName())));
        return started;
    }

    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 20 ms, then sleeps 20 ms so background
            // threads can run, which gives about 250 rounds in the 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the page to be called with a script that starts with the prefix, and returns it. */
    protected static String awaitPage(String prefix) {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        await(() -> {
            for (String call : PageShadow.calls) {
                // Stripping javascript: and leading spaces lets both the javascript:X( and
                // javascript: X( forms match the prefix.
                if (call.replace("javascript:", "").trim().startsWith(prefix)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
