/*
 * Stand-in for the screen recorder library's ScreenRecorder (net.yrom.screenrecorder, not
 * served): mirrors the screen into a VirtualDisplay and hands each frame's pixels to the
 * collecter. The H.264 encoder is not rebuilt.
 */
package net.yrom.screenrecorder.task;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

public class ScreenRecorder {

    private final RESFlvDataCollecter collecter;
    private final int width;
    private final int height;
    private final int dpi;
    private final MediaProjection mediaProjection;
    private HandlerThread thread;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    /**
     * bitrate is ignored in this stub, which sends raw RGBA pixels; the library's recorder hands
     * it to its H.264 encoder.
     */
    public ScreenRecorder(RESFlvDataCollecter collecter, int width, int height, int bitrate, int dpi, MediaProjection mediaProjection) {
        this.collecter = collecter;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.mediaProjection = mediaProjection;
    }

    public void start() {
        thread = new HandlerThread("ScreenRecorder");
        thread.start();
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] frame = new byte[buffer.remaining()];
                buffer.get(frame);
                image.close();
                collecter.collect(new RESFlvData(frame, frame.length, RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO), RESFlvData.FLV_RTMP_PACKET_TYPE_VIDEO);
            }
        }, new Handler(thread.getLooper()));
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(thread.getLooper()));
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, null);
    }

    public void quit() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        imageReader.close();
        thread.quitSafely();
        mediaProjection.stop();
    }
}
