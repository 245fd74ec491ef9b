/*
 * Records microphone audio as AAC in an MPEG-4 file under app-private files. The start listener
 * builds and starts a MediaRecorder into a new timestamped .m4a, then swaps which button is
 * enabled. The stop listener stops and releases it, returns RESULT_OK with the file under path,
 * and finishes. release nulls the recorder, so the failure path, the stop path and onDestroy can
 * each call it without releasing twice.
 */
package com.dordavia.simplevideo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.R;

import java.io.File;
import java.io.IOException;

/**
 * 录音: 开始与停止之间录音, 以 path 返回文件
 */
public class DialogActivity extends Activity {

    private MediaRecorder mMediaRecorder;
    private String audioPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_layout);
        Button startBtn = findViewById(R.id.audio_start_btn);
        Button stopBtn = findViewById(R.id.audio_stop_btn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPath = new File(getFilesDir(), "audio" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
                mMediaRecorder = new MediaRecorder();
                // The source comes before the output format, and the encoder and output file come
                // after it, as MediaRecorder's state order requires.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setOutputFile(audioPath);
                try {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                } catch (IOException | RuntimeException e) {
                    ALog.e("audio record: " + e);
                    // The buttons stay as they were, so start can be tried again.
                    release();
                    return;
                }
                // Disabling start keeps a second tap from replacing a running recorder.
                startBtn.setEnabled(false);
                stopBtn.setEnabled(true);
            }
        });
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // stop throws when no valid audio was captured; the exception is logged and
                    // the path is still returned.
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    ALog.e("audio stop: " + e);
                }
                release();
                Intent intent = new Intent();
                intent.putExtra("path", audioPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void release() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }
}
