/*
 * QR scanning comes from the zxing library's CaptureActivity; this class only replaces its layout.
 */
package com.dordavia.skylabpro;

import com.king.zxing.CaptureActivity;

/**
 * 扫码登录: 扫描结果以 SCAN_RESULT 返回给 MainActivity
 */
public class LoginActivity extends CaptureActivity {

    @Override
    public int getLayoutId() {
        return R.layout.login_activity_layout;
    }
}
