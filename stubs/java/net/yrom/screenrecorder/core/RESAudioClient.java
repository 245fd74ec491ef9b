/*
 * Stand-in for the screen recorder library's RESAudioClient (net.yrom.screenrecorder, not
 * served): records the microphone and hands the PCM buffers to the collecter. The AAC encoder is
 * not rebuilt.
 */
package net.yrom.screenrecorder.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

public class RESAudioClient {

    private final RESCoreParameters parameters;
    private AudioRecord audioRecord;
    private volatile boolean running;

    public RESAudioClient(RESCoreParameters parameters) {
        this.parameters = parameters;
    }

    /** @return false when the microphone can't be opened */
    public boolean prepare() {
        int minSize = AudioRecord.getMinBufferSize(parameters.audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, parameters.audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, parameters.audioBufferSize * 2));
        } catch (IllegalArgumentException | SecurityException e) {
            return false;
        }
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void start(RESFlvDataCollecter collecter) {
        running = true;
        audioRecord.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    byte[] buffer = new byte[parameters.audioBufferSize];
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    collecter.collect(new RESFlvData(buffer, read, RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO), RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO);
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }, "RESAudioClient").start();
    }

    public void stop() {
        running = false;
    }
}
