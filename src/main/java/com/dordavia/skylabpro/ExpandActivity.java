/*
 * Shows the page named by the "url" intent extra full screen in a WebView, with JavaScript on and
 * a bridge object named AndroidWebView. The activity registers with SensorManager as the expand
 * listener, so OnRefreshWeb can load a new URL. That call and the page's close request are both
 * posted to mHandle, which ignores them once the activity is finishing or destroyed. onDestroy
 * removes the listener again.
 */
package com.dordavia.skylabpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordavia.manager.ExpandRemoteListener;
import com.dordavia.manager.SensorManager;

public class ExpandActivity extends Activity implements ExpandRemoteListener {
    private static final int MSG_FINISH = 1001 ;
    private static final int MSG_REFRESH = 1002 ;
    Handler mHandle;

    WebView mWebView;

    /**
     * Stays null when the intent has no "url" extra. An empty string is allowed and is only
     * logged.
     */
    String webUrl = null ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent() ;
        if ( null != intent ){

            webUrl = intent.getStringExtra("url");
            if ( webUrl == null ){
                // finish() only schedules the close, so onCreate still runs to the end.
                finish();
            }else if (webUrl.equals("")){
                ALog.i("Expand activity url NULL");
            }
        }
        ALog.i("expand="+webUrl);

         hideStatusNavigtor();
        setContentView(R.layout.expand_acitivity_layout);
        SensorManager.getInstance().setExpandListener(this);
        initView();

        // The Handler is created after the listener is registered, which is why OnRefreshWeb and
        // the bridge check mHandle for null.
        mHandle = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Drops messages that arrive after the activity has started closing, so the
                // WebView is not loaded into and finish is not repeated.
                if ( isFinishing() || isDestroyed()  ){return;}
                switch ( msg.what ){
                    case MSG_FINISH:
                        finish();
                        break;
                    case MSG_REFRESH:
                        String url = (String) msg.obj ;
                        ALog.i("expand="+url);
                        // WebView must be used on the thread that created it, which is why refresh
                        // requests come through this Handler.
                        mWebView.loadUrl(url);
                        break;
                }
            }
        };
    }
    @Override
    protected void onResume() {
        super.onResume();
        hideStatusNavigtor();
    }
    private void hideStatusNavigtor() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
    private void initView(){
        mWebView = findViewById(R.id.expand_web);
        //设置与Js交互的权限
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);//设置可以访问文件
        mWebView.getSettings().setBuiltInZoomControls(true);//设置支持缩放
        mWebView.getSettings().setDomStorageEnabled(true);
        //加载需要显示的网页
        mWebView.loadUrl(webUrl);
        //设置Web视图
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is loaded into this same WebView. Returning true stops the
                // original request, and loadUrl reissues it here instead of handing it to another
                // app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        JSInterface jsi = new JSInterface(this);
        // The page reaches this object as window.AndroidWebView and can call only methods marked
        // @JavascriptInterface.
        mWebView.addJavascriptInterface(jsi,"AndroidWebView");
    }

    @Override
    public void OnRefreshWeb(String url) {
        if ( mHandle != null ) {
            mHandle.obtainMessage(MSG_REFRESH,url).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from SensorManager, so later refresh calls no longer reach the
        // destroyed instance.
        SensorManager.getInstance().setExpandListener(null);
    }

    public class JSInterface{
        Context mContext ;

        @JavascriptInterface
        public void webCloseSubThreadWeb(){
            ALog.i("expandclose");
             if ( mHandle != null ){
                 mHandle.obtainMessage(MSG_FINISH).sendToTarget();
             }
        }

        JSInterface(Context c ){
            mContext = c ;
        }
    }
}
