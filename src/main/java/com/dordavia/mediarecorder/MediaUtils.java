/*
 * Singleton that takes one video frame near a given second and saves it as a JPEG next to the
 * video file.
 */
package com.dordavia.mediarecorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.dordavia.skylabpro.ALog;

import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtils {

    private static MediaUtils instance;

    public static synchronized MediaUtils getInstance() {
        if (instance == null) {
            instance = new MediaUtils();
        }
        return instance;
    }

    /**
     * 取视频第 second 秒的画面, 存为视频旁的 JPEG
     *
     * @return the JPEG's path, or null when there is no frame
     */
    public String decodeFrameToFile(String videoPath, int second) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Time is in microseconds, so second 3 becomes 3,000,000. CLOSEST_SYNC takes the
            // nearest sync frame, which can differ from that exact time.
            Bitmap frame = retriever.getFrameAtTime(second * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return null;
            }
            // "clip.mp4" gives "clip.mp4.jpg"; an existing file with that name is overwritten.
            String thumbPath = videoPath + ".jpg";
            try (FileOutputStream fos = new FileOutputStream(thumbPath)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            return thumbPath;
        } catch (IOException | RuntimeException e) {
            ALog.e("video frame " + videoPath + ": " + e);
            return null;
        } finally {
            try {
                // Runs on every path so the retriever's native resources are freed.
                retriever.release();
            } catch (IOException e) {
                ALog.e("retriever release: " + e);
            }
        }
    }
}
