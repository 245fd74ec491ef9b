/*
 * Opens the camera with a preview size and frame rate taken from shared preferences, and feeds
 * each preview frame to an RTMP sender as a video packet. An audio client, when it prepares, feeds
 * its data to the same sender through a collector. The sender runs as a task on a single-thread
 * executor. onDestroy stops the camera first, then the audio, then the sender and its executor.
 */
package com.dordavia.live;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.core.RESCoreParameters;
import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;
import net.yrom.screenrecorder.task.RtmpStreamingSender;

/**
 * 教师直播: 摄像头画面和麦克风推流到 push_stream_url, 返回键停止推流
 */
public class PushActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera mCamera;
    private RtmpStreamingSender streamingSender;
    private RESAudioClient audioClient;
    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_activity_layout);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sp.getString("push_stream_url", "");
        // Only the value "5" picks 1280x720; any other value, or the default "1", gives 640x360.
        boolean highQuality = "5".equals(sp.getString("video_resolution", "1"));
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        int fps = Integer.parseInt(sp.getString("video_fps", "15"));
        // The id, bitrate and smooth_skin_level are only logged here.
        ALog.i("push id=" + getIntent().getStringExtra("id") + " url=" + url + " bitrate=" + sp.getString("video_bitrate", "")
                + " smooth_skin_level=" + sp.getString("smooth_skin_level", ""));

        mCamera = Camera.open();
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(highQuality ? 1280 : 640, highQuality ? 720 : 360);
        parameters.setPreviewFrameRate(fps);
        mCamera.setParameters(parameters);
        mCamera.setPreviewCallback(this);
        ((SurfaceView) findViewById(R.id.push_surface)).getHolder().addCallback(this);
        mCamera.startPreview();

        streamingSender = new RtmpStreamingSender();
        // The URL is handed to the sender before any audio or video reaches it.
        streamingSender.sendStart(url);
        RESFlvDataCollecter collecter = new RESFlvDataCollecter() {
            @Override
            public void collect(RESFlvData flvData, int type) {
                // Passes audio data and its packet type straight to the sender.
                streamingSender.sendFood(flvData, type);
            }
        };
        audioClient = new RESAudioClient(new RESCoreParameters());
        if (audioClient.prepare()) {
            audioClient.start(collecter);
        } else {
            ALog.e("audio client prepare failed");
            // Nulled so onDestroy skips stopping it; the stream then carries video only.
            audioClient = null;
        }
        executorService = Executors.newSingleThreadExecutor();
        // The sender runs as a Runnable on its own thread.
        executorService.execute(streamingSender);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each raw preview buffer is wrapped whole, with its full length, as a video packet.
        streamingSender.sendFood(new RESFlvData(data, data.length, RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO), RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ALog.e("camera preview: " + e);
        }
    }

    /**
     * The preview display is set once in surfaceCreated, and the camera is released in onDestroy,
     * so size changes and surface loss need no handling here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller before finishing.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared before stopping so no frame reaches the sender after the camera
        // is released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        if (audioClient != null) {
            audioClient.stop();
        }
        streamingSender.sendStop();
        streamingSender.quit();
        executorService.shutdown();
    }
}
