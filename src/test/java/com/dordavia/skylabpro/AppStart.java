package com.dordavia.skylabpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: runs the app in Robolectric from its launcher intent against the classroom-server
 * stand-in, plays the page calls of the file named by -Dcalls (a bridge method and its argument
 * a line; {server} stands for the stand-in's address), lets the app run, and prints what the app
 * handed the page, its toasts and what the server received.
 * mvn test -Dtest=AppStart -Dcalls=example/page-calls.txt
 */
public class AppStart extends AppTestBase {

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // This is the object the page reaches as AndroidWebView. Its methods are invoked by name.
        Object page = shadowOf((WebView) activity.findViewById(R.id.main_web)).getJavascriptInterface("AndroidWebView");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/page-calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // The method name comes first. Everything after the first run of whitespace is passed
            // as one argument, and a bare name is invoked with no argument.
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("page -> app: " + line.trim().replace("{server}", server.address()));
            // Every public method with that name is invoked. An unknown name is skipped silently.
            for (Method method : page.getClass().getMethods()) {
                if (method.getName().equals(call[0])) {
                    if (call.length > 1) {
                        method.invoke(page, call[1].replace("{server}", server.address()));
                    } else {
                        method.invoke(page);
                    }
                }
            }
            // Gives the app a second of work before the next call.
            runFor(1000);
        }
        runFor(2000);
        for (String call : PageShadow.calls) {
            System.out.println("app -> page: " + call);
        }
        for (String toast : toasts()) {
            System.out.println("toast: " + toast);
        }
        System.out.println("server WebSocket connections: " + server.webSocketConnections + ", received: " + server.received);
        System.out.println("server group records: " + server.groupRecords);
        System.out.println("server uploads: " + server.uploads);
    }

    /**
     * Advances the main looper in 20 ms steps while real time passes, so queued messages and
     * background threads both make progress.
     */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
