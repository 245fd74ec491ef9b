/*
 * Stand-in for the QR scanner library's CaptureHelper (com.king.zxing): keeps the scan settings
 * and hands decoded text to its CaptureActivity. Beep, vibration and zoom are the device's and
 * are only kept as settings.
 */
package com.king.zxing;

import java.util.Collection;

public class CaptureHelper {

    private final CaptureActivity activity;
    private boolean playBeep;
    private boolean vibrate;
    private boolean supportAutoZoom;
    private boolean continuousScan;
    private boolean autoRestartPreviewAndDecode = true;
    private Collection<String> decodeFormats = DecodeFormatManager.QR_CODE_FORMATS;
    private boolean decoding = true;

    CaptureHelper(CaptureActivity activity) {
        this.activity = activity;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CaptureHelper decodeFormats(Collection<String> decodeFormats) {
        this.decodeFormats = decodeFormats;
        return this;
    }

    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    public CaptureHelper supportAutoZoom(boolean supportAutoZoom) {
        this.supportAutoZoom = supportAutoZoom;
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
