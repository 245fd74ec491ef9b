/*
 * Stand-in for the screen recorder library's LogTools (net.yrom.screenrecorder, not served).
 */
package net.yrom.screenrecorder.tools;

import android.util.Log;

public class LogTools {
    public static void d(String content) {
        Log.d("ScreenRecorder", content);
    }
}
