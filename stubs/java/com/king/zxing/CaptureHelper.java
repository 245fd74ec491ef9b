/*
 * Stand-in for the QR scanner library's CaptureHelper (com.king.zxing): keeps the scan mode
 * and hands decoded text to its CaptureActivity. Beep, vibration, zoom and the decoded formats
 * are the camera's: they are taken and not used.
 */
package com.king.zxing;

import java.util.Collection;

public class CaptureHelper {

    private final CaptureActivity activity;
    private boolean continuousScan;
    private boolean autoRestartPreviewAndDecode = true;
    private boolean decoding = true;

    CaptureHelper(CaptureActivity activity) {
        this.activity = activity;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        return this;
    }

    public CaptureHelper decodeFormats(Collection<String> decodeFormats) {
        return this;
    }

    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    public CaptureHelper supportAutoZoom(boolean supportAutoZoom) {
        return this;
    }

    public CaptureHelper autoRestartPreviewAndDecode(boolean autoRestartPreviewAndDecode) {
        this.autoRestartPreviewAndDecode = autoRestartPreviewAndDecode;
        return this;
    }

    /** Decoding starts again after a result when scanning is not continuous. */
    public void restartPreviewAndDecode() {
        decoding = true;
    }

    /**
     * A QR code decoded by the camera. Ignored while decoding is paused after a result.
     *
     * @return whether the text was taken
     */
    public boolean onResult(String text) {
        if (!decoding) {
            return false;
        }
        decoding = continuousScan;
        if (activity.onResultCallback(text)) {
            if (autoRestartPreviewAndDecode) {
                restartPreviewAndDecode();
            }
        } else {
            activity.returnResult(text);
        }
        return true;
    }
}
