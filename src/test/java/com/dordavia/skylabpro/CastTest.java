/*
 * Exercises both live streams against ClassroomServer's RTMP side. The student test grants screen
 * capture with a projection built from a proxy, draws two frames into the recorder's ImageReader
 * surface and expects their bytes on the stream. It then stops the cast with the floating button
 * and checks that sending stops and the page reads false. The teacher test picks a quality, runs
 * PushActivity from the intent MainActivity started and feeds it one camera frame. It then checks
 * that backing out reaches the page as stopliveBroadcast. A slowed microphone source is installed
 * for every test and cleared after it.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;

import com.dordavia.live.PushActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

public class CastTest extends AppTestBase {

    @Before
    public void slowMicrophone() {
        // Each read waits 20 ms and reports the buffer as filled, so the audio thread reads at a
        // steady pace instead of spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /** What the system's capture dialog hands back when the user allows screen capture. */
    private static Intent captureGranted() {
        // The Binder carries the proxy as its IMediaProjection interface: asBinder answers the
        // token, boolean methods true, int methods 0, and the rest null.
        Binder token = new Binder();
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        Bundle extras = new android.os.Bundle();
        // The extras key under which the capture result carries the projection binder.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return data.putExtras(extras);
    }

    /**
     * Native graphics mode is needed for lockCanvas to draw real pixels into the surface.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void studentScreenIsCastToTheServerUntilTheFloatingButtonStopsIt() throws Exception {
        startApp();
        page.webstudentliveBroadcast("{\"teachingRecordId\":\"t1\"}");
        // The page is told that the cast is on.
        assertEquals("javascript:currentreturn(true)", awaitPage("currentreturn"));
        // A second of looper time lets the floating button appear and the capture request start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = activity.findViewById(R.id.luping_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The capture activity's class name is taken from the next pending result, and started
        // then consumes that result.
        ShadowActivity.IntentForResult capture = started(shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, captureGranted());
        // Reached by reflection; each frame drawn on this surface reaches the recorder as a
        // captured screen image.
        Surface screen = ((ImageReader) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mVideoRecorder"), "imageReader")).getSurface();
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Canvas canvas = screen.lockCanvas(null);
            canvas.drawColor(color);
            screen.unlockCanvasAndPost(canvas);
        }
        // Two frames of 1280 × 720 at 4 bytes per pixel: 2 × 3,686,400 = 7,372,800 bytes.
        await(() -> server.rtmpStreams.contains("rtmp://127.0.0.1:1935/videolive/t1") && server.rtmpVideoBytes.get() == 2 * 1280 * 720 * 4);

        // Taken before the click, so its state can be checked after stopping.
        AudioRecord microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioClient"), "audioRecord");
        button.performClick();
        assertTrue(toasts().contains("录屏已停止"));
        await(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // Always true, so this runs just one more looper round for queued work.
        await(() -> true);
        long sent = server.rtmpBytes.get();
        Thread.sleep(500);
        // No bytes arrive within half a second, which shows that streaming has stopped.
        assertEquals(sent, server.rtmpBytes.get());
        PageShadow.calls.clear();
        page.webcurrentliveBroadcast();
        assertEquals("javascript:currentreturn(false)", awaitPage("currentreturn"));
    }

    @Test
    public void teacherLiveSavesTheQualityPushesTheCameraAndStopsOnBack() throws Exception {
        startApp();
        page.webliveBroadcast("{\"teachingRecordId\":\"t2\"}");
        // Picks the first quality item and confirms with OK; the choice is saved as the bitrate
        // 3000000.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("3000000", PreferenceManager.getDefaultSharedPreferences(app).getString("video_bitrate", ""));

        ShadowActivity.IntentForResult started = started(PushActivity.class.getName());
        // Robolectric does not start the recorded intent, so PushActivity is built from it here.
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class, started.intent).setup();
        // One preview frame of 1280 × 720 at 1.5 bytes per pixel is 1,382,400 bytes, the count the
        // server must receive.
        shadowOf((Camera) ReflectionHelpers.getField(push.get(), "mCamera")).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        await(() -> server.rtmpStreams.contains("rtmp://127.0.0.1:1935/videolive/t2") && server.rtmpVideoBytes.get() == 1280 * 720 * 3 / 2);

        push.get().onBackPressed();
        push.pause().stop().destroy();
        // PushActivity's result code is handed back as MainActivity's activity result, which must
        // lead to stopliveBroadcast.
        shadowOf(activity).receiveResult(started.intent, shadowOf(push.get()).getResultCode(), null);
        assertEquals("javascript:stopliveBroadcast()", awaitPage("stopliveBroadcast"));
    }
}
