/*
 * Stand-in for the QR scanner library's CaptureActivity (com.king.zxing); the served versions
 * have another API. The camera and its decoder are a device: the decoded text arrives through
 * getCaptureHelper().onResult(text), as the camera would hand it.
 */
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class CaptureActivity extends Activity {

    public static final String KEY_RESULT = "SCAN_RESULT";

    private CaptureHelper mCaptureHelper;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mCaptureHelper = new CaptureHelper(this);
    }

    public CaptureHelper getCaptureHelper() {
        return mCaptureHelper;
    }

    /**
     * @return true when the subclass handled the result itself; otherwise the text is returned
     * to the caller as the SCAN_RESULT extra.
     */
    public boolean onResultCallback(String result) {
        return false;
    }

    void returnResult(String result) {
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }
}
