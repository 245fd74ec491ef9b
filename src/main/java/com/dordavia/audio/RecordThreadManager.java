/*
 * Singleton that records mono 16-bit microphone audio on a background thread and hands each full
 * frame to a listener. startRecord stops any earlier recording first. stopRecord clears the flag,
 * waits briefly for the thread, then stops and releases the recorder.
 */
package com.dordavia.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dordavia.skylabpro.ALog;

/**
 * 麦克风录音: 20000 Hz 采样, 每满 8192 个采样交给监听者一次
 */
public class RecordThreadManager {

    private static final int SAMPLE_RATE = 20000;
    private static final int FRAME_SIZE = 8192;
    private static RecordThreadManager instance;

    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile because the record thread reads it while stopRecord writes it from another thread.
     */
    private volatile boolean isRecording = false;

    public static synchronized RecordThreadManager getRecordThread() {
        if (instance == null) {
            instance = new RecordThreadManager();
        }
        return instance;
    }

    public synchronized void startRecord(RemoteListener listener) {
        stopRecord();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SIZE * 2));
        // On failure the recorder is released and no thread starts, so the listener is never
        // called.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            ALog.e("audio record init failed");
            audioRecord.release();
            audioRecord = null;
            return;
        }
        final AudioRecord record = audioRecord;
        isRecording = true;
        record.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[FRAME_SIZE];
                int filled = 0;
                while (isRecording) {
                    // Reads only into the unfilled tail, so partial reads such as 3000, 3000 and
                    // 2192 samples build one frame.
                    int read = record.read(buffer, filled, FRAME_SIZE - filled);
                    if (read < 0) {
                        ALog.e("audio read error " + read);
                        // The thread exits here, but the recorder is released only when stopRecord
                        // runs.
                        break;
                    }
                    filled += read;
                    if (filled == FRAME_SIZE) {
                        // Sends a copy because the buffer is reused for the next frame. The call
                        // runs on the record thread, once per 8192 samples, which is about 0.41 s
                        // at 20000 Hz.
                        listener.recordOfByte(buffer.clone(), 0, FRAME_SIZE);
                        filled = 0;
                    }
                }
            }
        });
        recordThread.start();
    }

    public synchronized void stopRecord() {
        isRecording = false;
        if (recordThread != null) {
            try {
                // Waits at most one second before stopping and releasing the recorder.
                recordThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
