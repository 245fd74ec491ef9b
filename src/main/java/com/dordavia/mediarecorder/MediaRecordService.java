/*
 * Holds a MediaRecorder; release frees it and nulls the field, so a second call does nothing.
 */
package com.dordavia.mediarecorder;

import android.media.MediaRecorder;

/**
 * 本地录屏 (MediaRecorder); release 停止并释放录制
 */
public class MediaRecordService {

    private MediaRecorder mediaRecorder;

    public void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
