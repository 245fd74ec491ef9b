/*
 * Records camera video with sound into a timestamped MP4 in app-private files, and previews it on
 * the layout's surface. One button toggles startRecord and stopRecord. A timer posted at start
 * also calls stopRecord after the duration, so whichever comes first ends the recording.
 * stopRecord returns RESULT_OK with video_path and finishes, while back returns RESULT_CANCELED.
 * The Camera opened in onCreate is shared with MediaRecorder: startRecord unlocks it for the
 * recorder, releaseRecorder locks it back, and only onDestroy releases it.
 */
package com.dordavia.simplevideo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.R;

import java.io.File;
import java.io.IOException;

/**
 * 录像: 最多录 video_duration 秒, 以 video_path 返回文件; 返回键取消时返回 cancel
 */
public class BasicVideoActivity extends Activity implements SurfaceHolder.Callback {

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private SurfaceHolder mHolder;
    private Button recordBtn;
    private final Handler mHandler = new Handler();
    private String videoPath;
    private int duration;
    private boolean isRecording = false;

    /**
     * Posted by startRecord and removed by stopRecord, onBackPressed and onDestroy, so it cannot
     * call stopRecord after those have run.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecord();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_video_layout);
        // Seconds, 60 when the extra is absent; startRecord turns it into milliseconds, so 30
        // gives a 30000 ms timer.
        duration = getIntent().getIntExtra("video_duration", 60);
        SurfaceView surfaceView = findViewById(R.id.video_surface);
        surfaceView.getHolder().addCallback(this);
        recordBtn = findViewById(R.id.video_record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
        mCamera = Camera.open();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept for startRecord to give the recorder the preview surface; surfaceDestroyed clears
        // it, and after that the recorder gets none.
        mHolder = holder;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            ALog.e("camera preview: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    private void startRecord() {
        // The timestamp gives each recording its own file name.
        videoPath = new File(getFilesDir(), "video" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        // The camera must be unlocked before MediaRecorder.setCamera can use it.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        // MediaRecorder needs the sources set before the output format, and the encoders and
        // output file set after it; calling them in another order makes them throw.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(videoPath);
        if (mHolder != null) {
            mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
        }
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            ALog.e("video record: " + e);
            releaseRecorder();
            return;
        }
        isRecording = true;
        recordBtn.setText("停止");
        // Long multiplication, so a large duration cannot overflow int.
        mHandler.postDelayed(stopRunnable, duration * 1000L);
    }

    private void stopRecord() {
        mHandler.removeCallbacks(stopRunnable);
        try {
            // stop throws a RuntimeException when no valid data was recorded, for example right
            // after start; the exception is logged so the path is still returned.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            ALog.e("video stop: " + e);
        }
        releaseRecorder();
        Intent intent = new Intent();
        intent.putExtra("video_path", videoPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void releaseRecorder() {
        isRecording = false;
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Gives the camera back to this activity for preview once the recorder no longer holds
            // it.
            mCamera.lock();
        }
    }

    @Override
    public void onBackPressed() {
        mHandler.removeCallbacks(stopRunnable);
        releaseRecorder();
        Intent intent = new Intent();
        // A cancel returns no path; any running recorder was already released above.
        intent.putExtra("cancel", "cancel");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(stopRunnable);
        releaseRecorder();
        mCamera.release();
    }
}
