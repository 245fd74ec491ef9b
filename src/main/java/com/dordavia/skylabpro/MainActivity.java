/*
 * Hosts a WebView page as the whole user interface and links it to native features: four Bluetooth
 * sensor channels, a websocket link, microphone analysis, camera, album and screen capture, RTMP
 * screen streaming, and HTTP uploads to a configured server. The page calls in through
 * JSInterface, registered as AndroidWebView, and the activity answers by running named JavaScript
 * functions, posted to the WebView's thread. Many flows share fields: a bridge call stores ids,
 * table cells or imageUri, then starts a child activity with a request code, and onActivityResult
 * reads those fields back to upload and report. A main-thread Handler, mHandle, serialises toasts,
 * dialogs and sensor throttling flags.
 */
package com.dordavia.skylabpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.dordavia.WebsocketClient.WebSocketDataListenr;
import com.dordavia.WebsocketClient.WebSocketManager;
import com.dordavia.audio.Complex;
import com.dordavia.audio.FftCaculate;
import com.dordavia.audio.RecordThreadManager;
import com.dordavia.audio.RemoteListener;
import com.dordavia.live.PushActivity;
import com.dordavia.manager.FileUtils;
import com.dordavia.manager.PostGetUtil;
import com.dordavia.manager.SensorManager;
import com.dordavia.manager.UploadUtils;
import com.dordavia.manager.VideoUploadListener;
import com.dordavia.mediarecorder.MediaRecordService;
import com.dordavia.mediarecorder.MediaUtils;
import com.dordavia.sensor.ChannelBleDevice;
import com.dordavia.sensor.SensorConnectedListener;
import com.dordavia.sensor.SensorInfoChangeListener;
import com.dordavia.simplevideo.BasicVideoActivity;
import com.dordavia.simplevideo.BasicVideoV6Activity;
import com.dordavia.simplevideo.DialogActivity;
import com.dordavia.util.AndroidBug5497Workaround;
import com.dordavia.util.CameraUtil;
import com.dordavia.util.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.core.RESCoreParameters;
import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;
import net.yrom.screenrecorder.task.RtmpStreamingSender;
import net.yrom.screenrecorder.task.ScreenRecorder;
import net.yrom.screenrecorder.tools.LogTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is also the websocket data listener: it registers with the WebSocketManager
 * singleton in onCreate and unregisters in onDestroy, and receives OnMessageReceive and
 * OnWebsocketStatus on the manager's thread, so both hand work to the UI thread instead of
 * touching views directly.
 */
public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    NetStatusReceiver netStatusReceiver;
    Button lupingBtn;
    Button liveBtn;
    Button screenBtn;
    WebView mWebView;
    WebSettings mWebSetting;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Button btn;
    String photoPath;
    private Uri imageUri;

    /**
     * Holds the page's table cell (row and column, kept as the page sent them) that a pending
     * photo belongs to; webGetPhoto fills it and the PHOTO_CODE and PHOTO_CODE_STUDENT results
     * echo it back so the page knows where to place the image.
     */
    class PhotoTable {
        public String row;
        public String col;
    }
    /**
     * True means the next press of screenBtn switches to portrait; each press flips it.
     */
    boolean screenFlag=true;
    /**
     * Written by webGetVideo, webStudentHomeworkGetVideo, webStudentHomeworkGetAudio and
     * webstudentliveBroadcast, and read when an upload or stream address is built; an upload adds
     * the current value to its form values when it starts, so a later bridge call affects only
     * later uploads.
     */
    private String teachingRecordId="";
    private String groupId="";
    private String row="";
    private String col="";
    /**
     * Chooses the teacher or student form keys in both videoUpload methods and which page function
     * receives the result; only webGetVideo sets it.
     */
    private boolean isTeacherFlag=false;
    /**
     * Cell target of the current photo request; overwritten field by field, so a request without
     * row or col keeps the previous cell's value for that field.
     */
    private PhotoTable imgTable=new PhotoTable();
    private PhotoTable videoTable=new PhotoTable();
    private MediaProjectionManager mediaProjectionManager;
    /**
     * JSON text passed to the last webStartScreenShot call; the EVENT_SCREENSHOT result reuses it
     * as upload metadata, so that result must follow a bridge call that set it.
     */
    String screenInfo; //屏幕信息

    WebSocketManager mWebSocketManager;
    BluetoothAdapter mBlueToothAdapter;
    SensorManager mSensorManager;
    RecordThreadManager recordThreadManager;
    /**
     * Request code for the permission request in checkPermiss, matched only in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_OPEN=1;
    /**
     * Activity request codes (BLUETOOTH_OPEN, VIDEO_CAPTURE, SCAN_CODE, SCAN_LOG, the PHOTO_
     * codes, SCREEN_CAP, SCREEN_RECORD, WEB_LIVE_STOP, EVENT_SCREENSHOT and the HOME_WORK_ codes)
     * are all matched in the single switch of onActivityResult, so their values must stay distinct
     * from one another.
     */
    private static final int BLUETOOTH_OPEN=1001;
    private static final int LOCATION_REQUEST = 1003;
    private static final int HOME_WORK_RECORD=1021;
    private static final int HOME_WORK_IMPORT=1022;
    private static final int HOME_WORK_AUDIO=1023;

    /**
     * Period in milliseconds of the four re-enable timers started in onCreate; with 5, a throttled
     * sensor channel passes roughly one reading per 5 ms window to the page.
     */
    private static final int BLE_INTERVAL=5;

    BluetoothManager mBluetoothManager;

    private Dialog mLoadingDialog;

    /**
     * Message.what values for mHandle's switch; they must be distinct among themselves but may
     * share values with request codes, for example MSG_SCREEN_RECORD and WEB_LIVE_STOP are both
     * 1012, because the two sets are never compared in the same switch.
     */
    private static final int MSG_ONE_TIME=1002;
    private static final int MSG_TWO_TIME=1003;
    private static final int MSG_THREE_TIME=1004;
    private static final int MSG_FOUR_TIME=1005;
    private static final int MSG_WEBSOCKET_MESSAGE=1006;
    private static final int MSG_VOICE_RECORD=1007;
    private static final int MSG_VOICE_UPLOAD=1008;
    private static final int MSG_WEBSOCKET=1009;
    private static final int MSG_TOAST=1010;
    private static final int MSG_DIALOG_PROMPT=1011;
    private static final int MSG_DIALOG_DISMISS=1001;
    private static final int MSG_SCREEN_RECORD=1012;

    /**
     * Request code for PushActivity; whatever that activity returns, the result tells the page to
     * stop its live broadcast.
     */
    private static final int WEB_LIVE_STOP =1012;

    /**
     * SCREEN_CAP and SCREEN_RECORD fall into one case of onActivityResult, which turns the
     * projection consent into a running RTMP stream.
     */
    private static final int SCREEN_CAP=1008;
    private static final int SCREEN_RECORD=1009;
    //录像
    private static final int VIDEO_CAPTURE=1002;
    /**
     * PHOTO_CODE expects a thumbnail in the result extras, while PHOTO_CODE_TEACHER and
     * PHOTO_CODE_STUDENT read the full image from the file behind imageUri.
     */
    private static final int PHOTO_CODE=1007;
    private static final int PHOTO_CODE_TEACHER=1006;
    private static final int PHOTO_CODE_STUDENT=1011;
    private static final int PHOTO_FROM_ALBUM=1010;
    private static final int SCAN_CODE=1004;//二维码扫描
    private static final int SCAN_LOG=1005;//二维码扫描登录
    /**
     * Request code for the one-shot projection screenshot started by takeScreenShot.
     */
    public static final int EVENT_SCREENSHOT=22;
    /**
     * Created in onCreate on the main thread; sensor, websocket, timer, recorder and bridge
     * callbacks send Messages here so toasts, dialogs and flags are handled on that thread. It is
     * null until onCreate reaches that point, which is why sensorConnectedListener and
     * webVoiceRecord check it first.
     */
    private Handler mHandle;
    /**
     * Per-channel gates for sensor readings: a timer message sets each back to true every
     * BLE_INTERVAL ms and the posted page update clears it.
     */
    private boolean sensorOneEnableFlag=true;
    private boolean sensorTwoEnableFlag=true;
    private boolean sensorThreeEnableFlag=true;
    private boolean sensorFourEnableFlag=true;

    /**
     * Refers to the same view as lupingBtn (both are assigned at once in initView);
     * MSG_SCREEN_RECORD toggles its visibility.
     */
    DraggingButton draggingButton;

    /**
     * Parent size captured on ACTION_DOWN and used to keep the button inside its parent; zero
     * before the first touch, in which case ACTION_MOVE does not drag.
     */
    private int parentHeight;

    private int parentWidth;

    /**
     * Nothing in this class assigns slop, so it stays 0 and any move of at least one pixel counts
     * as a drag.
     */
    private int slop;

    private boolean isDrag;

    /**
     * Raw screen coordinates of the last processed touch point; each move shifts the button by the
     * difference and then stores the new point.
     */
    private int lastX;

    private int lastY;

    private Camera mCamera;
    private MediaCodec mediaCodec;
    private boolean isRecording;
    private MediaRecorder mediaRecorder;
    private ExecutorService executorService;
    private MediaProjection mediaProjection;
    private RtmpStreamingSender streamingSender;
    /**
     * Replaced before each capture by the lupingBtn handler or webstudentliveBroadcast and read
     * when the SCREEN_RECORD result starts the stream sender.
     */
    private String rtmpAddr= "rtmp://192.168.0.156:1935/videolive";
    private ScreenRecorder mVideoRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaRecordService mediaRecordService;
    /**
     * True from the moment a capture is requested until the user stops it or the projection
     * consent is refused; webcurrentliveBroadcast reports it to the page and lupingBtn uses it to
     * choose start or stop.
     */
    private boolean screenRecordFlag=false;
    private RESAudioClient audioClient;
    private RESCoreParameters coreParameters;
    private AlertDialog dialog;

    /**
     * Keeps every timer made by newBleTimer so onDestroy can cancel them all; a timer left running
     * would keep posting to mHandle after the activity is gone.
     */
    private final ArrayList<Timer> bleTimers=new ArrayList<>();

    /**
     * The four listeners receive one sensor channel each on the sensor manager's thread;
     * OnSensorReceiveData hands the reading to the page's UpdateRealTimerSensorData and
     * OnSensorReceiveInfo hands state to UpdateSensorRealTimerState, with the text pasted in as a
     * JavaScript argument, so it must already be a valid JSON literal.
     */
    private SensorInfoChangeListener sensorInfoChangeListener1=new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(String data) {
            ALog.i("device 0 realtime data= "+data);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // WebView methods must run on the thread that owns the view, and this callback runs on
            // another thread, so the page call is posted.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData("+data+")");
                    sensorOneEnableFlag=false;
                }
            });
        }
        @Override
        public void OnSensorReceiveInfo(String info) {
            ALog.i("device sensor info="+info);
            // Channel state changes are never throttled; each one reaches the page.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+info+")");
                }
            });
        }
    };

    private SensorInfoChangeListener sensorInfoChangeListener2=new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(String data) {
            // A reading goes through only while the flag is true; the posted runnable clears it
            // and the timer sending MSG_TWO_TIME sets it again, so readings in between are
            // dropped. Because the flag is cleared on the WebView's thread rather than here,
            // readings that arrive before the runnable runs still pass.
            if(sensorTwoEnableFlag) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + data + ")");
                        sensorTwoEnableFlag = false;
                    }
                });
            }
        }

        @Override
        public void OnSensorReceiveInfo(String info) {
            // As with the other channels, state info is forwarded every time, unlike the throttled
            // readings above.
            ALog.i("device sensor info="+info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+info+")");
                }
            });
        }
    };

    private SensorInfoChangeListener sensorInfoChangeListener3=new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(String data) {
            // Same throttling as channel two, reopened by MSG_THREE_TIME.
            if(sensorThreeEnableFlag) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + data + ")");
                        sensorThreeEnableFlag = false;
                    }
                });
            }
        }
        @Override
        public void OnSensorReceiveInfo(String info) {
            ALog.i("device sensor info="+info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+info+")");
                }
            });
        }
    };

    private SensorInfoChangeListener sensorInfoChangeListener4=new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(String data) {
            // Same throttling as channel two, reopened by MSG_FOUR_TIME.
            if(sensorFourEnableFlag) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + data + ")");
                        sensorFourEnableFlag = false;
                    }
                });
            }
        }
        @Override
        public void OnSensorReceiveInfo(String info) {
            ALog.i("device sensor info="+info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+info+")");
                }
            });
        }
    };

    /**
     * Any connection change, whatever its text, closes the loading dialog through
     * MSG_DIALOG_DISMISS; the null check is needed because this listener is registered in onCreate
     * before mHandle is created.
     */
    private SensorConnectedListener sensorConnectedListener =new SensorConnectedListener() {
        @Override
        public void OnsensorConnectedChange(String info) {
            if(mHandle!=null)
                mHandle.obtainMessage(MSG_DIALOG_DISMISS).sendToTarget();
        }
    };

    /**
     * Returning true for these keys stops the default handling, so Back does not finish this
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_MENU||keyCode==KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout exists; status and messages from the manager arrive through
        // OnWebsocketStatus and OnMessageReceive.
        mWebSocketManager= WebSocketManager.getInstance();
        mWebSocketManager.registerWebSocketDataListenr(this);
        MediaUtils.getInstance();
        // requestFeature must be called before setContentView or Android throws, which fixes the
        // order of these first steps.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Edge-to-edge layout: the translucent flags are cleared and the layout flags let content
        // draw under bars that are then made transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        hideStatusNavigtor();
        // enableSlowWholeDocumentDraw must run before any WebView is created, so it comes before
        // setContentView inflates main_web; it lets the whole page, not only its visible part, be
        // drawn when captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        Intent startIntent=getIntent();
        if(startIntent!=null){
            ALog.i("homework="+startIntent.getStringExtra("homework"));
        }

        AndroidBug5497Workaround.assistActivity( this );
        initView();
        // The consent dialog shows while the stored first-entry flag is true; its cancel button
        // keeps it true and its agree button sets it false.
        if(SPUtils.getFirstEnterApp(this))
            startDialog();
        mediaProjectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
        mSensorManager=SensorManager.getInstance();
        recordThreadManager=RecordThreadManager.getRecordThread();
        mBluetoothManager=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        mBlueToothAdapter=mBluetoothManager.getAdapter();
        // If Bluetooth is already on, BLE starts now; otherwise the system enable prompt is shown
        // and the BLUETOOTH_OPEN branch of onActivityResult starts BLE when the prompt returns.
        if(mBlueToothAdapter!=null&&mBlueToothAdapter.isEnabled()){
            mSensorManager.initBle();
        }else{//开启蓝牙
            Intent bluetoothIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothIntent,BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        }
        // Listens for connectivity changes so the websocket can reconnect; it must be unregistered
        // in onDestroy, which it is.
        netStatusReceiver=new NetStatusReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netStatusReceiver,filter);

        ALog.i("onCreate");

        checkPermiss();
        // Channel listeners are registered before mHandle exists; only the connected listener
        // needs mHandle, and it checks for null.
        mSensorManager.registerSensorInfoChangeListener1(sensorInfoChangeListener1);
        mSensorManager.registerSensorInfoChangeListener2(sensorInfoChangeListener2);
        mSensorManager.registerSensorInfoChangeListener3(sensorInfoChangeListener3);
        mSensorManager.registerSensorInfoChangeListener4(sensorInfoChangeListener4);
        mSensorManager.registerSensorConnectedListener(sensorConnectedListener);
        // A Handler built with no looper argument binds to the current thread's looper, here the
        // main thread, so every case below may touch views.
        mHandle=new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    //一次显示
                    case MSG_ONE_TIME:
                        sensorOneEnableFlag =true;
                        break;
                    case MSG_TWO_TIME:
                        sensorTwoEnableFlag =true;
                        break;
                    case MSG_THREE_TIME:
                        sensorThreeEnableFlag =true;
                        break;
                    case MSG_FOUR_TIME:
                        sensorFourEnableFlag =true;
                        break;
                    case MSG_WEBSOCKET_MESSAGE:
                        // The Boolean sent by OnWebsocketStatus; false shows the disconnect toast
                        // and leaves the queue untouched.
                        boolean status= (boolean) msg.obj;

                        if(!status){//断开
                            Toast.makeText(MainActivity.this,"云端连接断开",Toast.LENGTH_SHORT).show();

                            break;
                        }
                        Toast.makeText(MainActivity.this,"云端连接成功",Toast.LENGTH_SHORT).show();
                        // After a success toast, any status messages still queued are dropped, so
                        // a burst of quick changes ends with this toast.
                        removeMessages(MSG_WEBSOCKET_MESSAGE);
                        break;
                    case MSG_VOICE_RECORD:
                        // The command from webVoiceRecord must hold channel, sensorid and cmd; a
                        // missing key throws JSONException and the command is ignored. start
                        // clears flagFirst so the first analysed buffer goes to
                        // UpdateSoundRecordState, stop ends recording and zeroes the reported
                        // values, restart only zeroes them.
                        String json= (String) msg.obj;
                        JSONObject voiceJson= null;
                        try {
                            voiceJson = new JSONObject(json);
                            String channel =voiceJson.getString("channel");
                            String sensorid = voiceJson.getString("sensorid");
                            String cmd= voiceJson.getString("cmd");
                            if(cmd.equals("start")){
                                flagFirst=false;
                                // The recorder calls back on its own thread with a buffer of
                                // samples; begin and end are ignored and the whole array is
                                // analysed by voiceDataUpdate, which posts its own page updates.
                                recordThreadManager.startRecord(new RemoteListener() {
                                    @Override
                                    public void recordOfByte(short[] shortdata, int begin, int end) {
                                        voiceDataUpdate(shortdata,channel,sensorid);
                                    }
                                });
                            }
                            else if(cmd.equals("stop")){
                                recordThreadManager.stopRecord();
                                db=0;
                                frequency=0;
                            }
                            else if(cmd.equals("restart")){
                                db=0;
                                frequency=0;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case MSG_VOICE_UPLOAD:
                        JSONObject vocieInfo= (JSONObject) msg.obj;
                        ALog.i("upload voice");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateRecordData("+String.valueOf(vocieInfo)+")");
                            }
                        });
                        break;

                    //websocket 指令
                    case MSG_WEBSOCKET:
                        // Websocket command text is shown as a toast after a fixed prefix.
                        String info= (String) msg.obj;
                        Toast.makeText(MainActivity.this,"教师启动活动"+info,Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_TOAST:
                        String text= (String) msg.obj;
                        Toast.makeText(MainActivity.this,text,Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_DIALOG_PROMPT:
                        AlertDialog.Builder builderWarning = new AlertDialog.Builder(MainActivity.this);
                        builderWarning.setTitle("请输入正确的IP地址");
                        builderWarning.setMessage("IP地址包含非法字符");
                        builderWarning.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builderWarning.show();
                        break;
                    case MSG_DIALOG_DISMISS:
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        break;
                    case MSG_SCREEN_RECORD:
                        // true shows the draggable record button while a capture is being
                        // requested, false hides it.
                        boolean messageReocrd= (boolean) msg.obj;
                        if(messageReocrd){
                            draggingButton.setVisibility(View.VISIBLE);
                        }else{
                            draggingButton.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        };
        // Four timers, starting at once and repeating every BLE_INTERVAL ms, each only send a
        // message; the flag is set on the main thread so it does not race with the posted
        // runnables that clear it.
        newBleTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_ONE_TIME).sendToTarget();
            }
        },0, BLE_INTERVAL);
        newBleTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_TWO_TIME).sendToTarget();
            }
        },0, BLE_INTERVAL);

        newBleTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_THREE_TIME).sendToTarget();
            }
        },0, BLE_INTERVAL);

        newBleTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_FOUR_TIME).sendToTarget();
            }
        },0, BLE_INTERVAL);

        // The websocket client is started only after mHandle exists, because status callbacks send
        // messages to it.
        mWebSocketManager.initClientHandler();
        mWebSocketManager.updateSensorInfo();
    }
    /**
     * Every timer is created here so that it is tracked in bleTimers and cancelled in onDestroy.
     */
    private Timer newBleTimer(){
        Timer timer=new Timer();
        bleTimers.add(timer);
        return timer;
    }
    boolean hasRefuse=false;
    /**
     * Builds the first-launch consent dialog: a text panel whose policy title, when tapped, swaps
     * the text for a WebView showing the policy page. show() comes before the window's
     * setContentView because AlertDialog installs its own content on first show, which would
     * otherwise replace the custom layout.
     */
    private void startDialog(){
        dialog=new AlertDialog.Builder(this).create();
        dialog.show();
        // Not cancelable, so the user must choose agree or cancel.
        dialog.setCancelable(false);
        Window window=dialog.getWindow();
        if(window!=null){
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params=window.getAttributes();
            params.width=WindowManager.LayoutParams.MATCH_PARENT;
            // flags is assigned, not OR'd, so dim-behind is the only window flag left; dimAmount
            // 0.5 darkens the screen behind by half.
            params.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount=0.5f;
            window.setAttributes(params);
            TextView tv_content = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);
            ScrollView scrollView_contentBg= window.findViewById(R.id.tv_1);
            ScrollView scrollView_webBg= window.findViewById(R.id.tv_2);
            WebView tv_web= window.findViewById(R.id.tv_web);
            // The cache is cleared so the policy page is fetched fresh.
            tv_web.clearCache(true);
            tv_web.loadUrl("http://vendor.example/privacy.htm");
            SpannableStringBuilder builder=new SpannableStringBuilder();
            String clause="    感谢您对本公司的支持!" +
                    "本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益" +
                    "，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款 .\n" +
                    "    如您对以上协议有任何疑问，可通过人工客服或发邮件至contact@vendor.example与我们联系。" +
                    "您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。" +
                    "如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!";

            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    scrollView_contentBg.setVisibility(View.GONE);
                    scrollView_webBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_click_yellow));    //设置文字颜色
                    ds.setUnderlineText(false);
                }
            };
            builder.append(clause);
            // 《隐私政策》 可点击
            builder.setSpan(clickableSpan,66,72,0);
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(builder, TextView.BufferType.SPANNABLE);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing true keeps the first-entry flag set, so the dialog shows again on
                    // next launch, then the activity closes.
                    SPUtils.saveFirstEnterApp(MainActivity.this,true);
                    dialog.cancel();
                    finish();
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing false stops the dialog from showing again; permissions are asked
                    // once more and the sign-in page is reloaded.
                    SPUtils.saveFirstEnterApp(MainActivity.this,false);
                    dialog.cancel();
                    checkPermiss();
                    mWebView.loadUrl("file:///android_asset/SignIn.html");
                }
            });
        }
    }

    /**
     * Rebuilds an upload from the 4.json snapshot stored by the bridge's webUploadPicture(String)
     * and webScreenshots: copies every userinfo field into a new object, adds isWebActivity 1 and
     * a one-row tableDataList whose No cell is the first image marked base64image#, saves it as
     * 5.json and posts it. A missing key or an empty data array throws JSONException and nothing
     * is sent.
     */
    void webUploadPicture(){
        String info;
        info= FileUtils.jsonReadFile("4.json",this);
        ALog.i("webUploadPicture info="+info);

        try {
        String webScreenshots=new JSONObject(info).getString("webScreenshots");
        JSONObject jsonObjectTmp = new JSONObject(webScreenshots);

        // fastjson parses userinfo into a map so each field keeps its parsed type when the loop
        // copies it into jsonObjectTotal.
        HashMap<String,Object> jsonMap=JSON.parseObject(jsonObjectTmp.getString("userinfo"),HashMap.class);
        JSONArray jsonArrayImg=jsonObjectTmp.getJSONArray("data");
        JSONObject jsonElement=jsonArrayImg.getJSONObject(0);
        JSONObject jsonObjectTotal=new JSONObject();



        Set<String> keySet=jsonMap.keySet();
        for(String key:keySet){
            jsonObjectTotal.put(key,jsonMap.get(key));
        }
            jsonObjectTotal.put("isWebActivity",1);
            JSONObject tableJson = new JSONObject();
            tableJson.put("isHead", 0);
            //2 元素赋值
            tableJson.put("No", "base64image#" + jsonElement.getString("data"));
            //3 表格内容设置
            JSONArray tableDataArray = new JSONArray();
            tableDataArray.put(0, tableJson);

        jsonObjectTotal.put("tableDataList", tableDataArray);
        FileUtils.jsonWriteFile(jsonObjectTotal,"5.json",this);
            // The POST runs on a new thread so the network request does not block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Immersive sticky mode hides status and navigation bars and lets them reappear only briefly
     * on a swipe; it is reapplied in onResume because the system can reset these flags when the
     * activity leaves the screen.
     */
    private void hideStatusNavigtor(){
        View decorView=getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        |View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        |View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

    }

    /**
     * Runs on the websocket thread: converts the message to a JavaScript literal and posts
     * SendWebSocketCommand on the WebView's thread.
     */
    @Override
    public void OnMessageReceive(String data) {
        ALog.i("websocket data ="+data);
        final String payload;
        try {
            // Text that is not valid JSON is dropped after logging; no page call is made.
            payload = toJsonLiteral(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("SendWebSocketCommand("+payload+")", null);
            }
        });
    }

    /**
     * Turns websocket text into a safe JavaScript argument. An object or array comes back as its
     * JSON text, a bare word is quoted, a number or boolean is printed as is, and null input
     * yields the literal null. For example {"a":1} stays {"a":1}, hello becomes "hello", and 42
     * stays 42.
     */
    private static String toJsonLiteral(String data) throws JSONException {
        if (data == null) {
            return "null";
        }
        Object value = new JSONTokener(data).nextValue();
        if (value instanceof String) {
            // quote escapes quotes, backslashes and control characters, so the string cannot end
            // the JavaScript call early.
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    @Override
    public void OnWebsocketStatus(boolean status) {
        // Status arrives on the websocket thread; mHandle turns it into a toast on the main
        // thread.
        mHandle.obtainMessage(MSG_WEBSOCKET_MESSAGE,status).sendToTarget();
    }
    /**
     * Only fine location is checked; if it is already granted, none of the listed permissions are
     * requested. The answer arrives in onRequestPermissionsResult under CAMERA_OPEN.
     */
    private void checkPermiss(){
        String permiss= Manifest.permission.ACCESS_FINE_LOCATION;
        int permission= ContextCompat.checkSelfPermission(this,permiss);
        if(permission!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
            },CAMERA_OPEN);
        }
    }

    /**
     * Before a scan, tells the page that every occupied channel, 0 to 3, is removed, sending one
     * UpdateSensorRealTimerState call per channel with gear_id 0.
     */
    private void removeSensor(){
        Map<Integer, ChannelBleDevice> devices= mSensorManager.getDeviceMap();
        if(devices.get(0)!=null){
            final JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("channelId",0);
                // JSONObject.put with a null value removes the key, so the page receives no
                // sensorid field at all.
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
                ALog.i("传感器状态信息="+jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+jsonObject.toString()+")");
                }
            });
        }
        if(devices.get(1)!=null){
            final JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("channelId",1);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+jsonObject.toString()+")");
                }
            });
        }
        if(devices.get(2)!=null){
            final JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("channelId",2);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+jsonObject.toString()+")");
                }
            });
        }
        if(devices.get(3)!=null){
            final JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("channelId",3);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState("+jsonObject.toString()+")");
                }
            });
        }
    }

    private boolean isRightIp(String ip) {
        String regex = "^((2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\:([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|[1-6][0-5][0-5][0-3][0-5])$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        return m.matches();
    }

    /**
     * 截屏
     */
    private void takeScreenShot(){
        // The system consent screen must approve each projection; its result is handled under
        // EVENT_SCREENSHOT.
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, EVENT_SCREENSHOT);
    }

    private void initView(){

        // Sets up the page host, its bridge, and three native buttons that start hidden.
        mWebView=findViewById(R.id.main_web);
        mWebSetting=mWebView.getSettings();
        // JavaScript is required for the AndroidWebView bridge, and file access lets the bundled
        // asset pages load local data.
        mWebSetting.setJavaScriptEnabled(true);
        mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSetting.setUseWideViewPort(false);
        mWebSetting.setDomStorageEnabled(true);
        mWebSetting.setLoadWithOverviewMode(true);//根据网页调整
        mWebSetting.setDisplayZoomControls(false);
        mWebSetting.setAllowFileAccess(true);//设置允许访问文件
        mWebSetting.setAllowFileAccessFromFileURLs(true);//file 获取数据
        mWebSetting.setBuiltInZoomControls(false);
        mWebSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//适应屏幕
        // The cache is cleared on each start so server pages are fetched fresh rather than served
        // stale.
        mWebView.clearCache(true);//清除缓存
        mWebView.loadUrl("file:///android_asset/SignIn.html");
        mWebView.setWebViewClient(new WebViewClient(){

            // Returning true cancels the WebView's own navigation; loadWebUrl then decides whether
            // the page stays here or opens in another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                loadWebUrl(url);//云端与本地页面在本WebView中加载
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the app log with line, source and level, which is
                // the main way to see page errors on a device.
                ALog.i("console="+consoleMessage.message()+"line="+consoleMessage.lineNumber()+"souceid"+consoleMessage.sourceId()+
                        "level="+ consoleMessage.messageLevel());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Returning false leaves every touch to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Methods marked @JavascriptInterface on this object become callable from the page as
        // AndroidWebView.name(...); the WebView runs them on its own background thread, which is
        // why they post page calls back to the WebView's thread.
        JSInterface jsi=new JSInterface(this);
        mWebView.addJavascriptInterface(jsi,"AndroidWebView");
        mWebView.requestFocus();

        btn=findViewById(R.id.scan_btn);

        // Hidden below with GONE; when shown, it captures the decor view's drawing cache, encodes
        // it as Base64 JPEG and uploads it with fixed ids and an empty url.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                View decorView=getWindow().getDecorView();
                decorView.setDrawingCacheEnabled(true);
                decorView.buildDrawingCache();
                Bitmap bitmap=decorView.getDrawingCache();

                if(bitmap!=null){
                    String text =bitmapToBase64(bitmap);
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("teachingRecordId","605d82a97a644a6cb4ccee18");
                        jsonObject.put("groupId","605d82a97a644a6cb4ccee19");
                        jsonObject.put("activeIndex","1616741017380");
                        jsonObject.put("pageNum",0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String url="";
                    String textUplaod=jsonObject.toString();
                    UploadUtils.uploadScreenshot(url,text,textUplaod,new VideoUploadListener(){

                        @Override
                        public void OnVideoUploadStatus(String result) {
                        }
                    });
                }

            }
        });
        btn.setVisibility(View.GONE);
        // One view is stored in both fields; the click toggles streaming and the touch listener
        // below drags it.
        lupingBtn=draggingButton=findViewById(R.id.luping_btn);
        lupingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First press builds the RTMP address from the websocket host and asks for capture
                // consent; second press stops the recorder and sender and releases
                // mediaRecordService.
                if(!screenRecordFlag) {
                    rtmpAddr="rtmp://"+mWebSocketManager.getWebsocketIp()+":1935/videolive/";
                    createScreenCapture();
                    screenRecordFlag=true;
                } else {
                    Toast.makeText(MainActivity.this, "录屏已停止", Toast.LENGTH_SHORT).show();
                    if (mVideoRecorder != null) {
                        stopScreenRecord();
                    }
                    if (mediaRecordService != null) {
                        mediaRecordService.release();
                    }
                    screenRecordFlag=false;
                }

            }
        });

        screenBtn=findViewById(R.id.screen_btn);
        screenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALog.i("切屏");
                // Toggles between portrait and landscape; screenFlag tracks which one the next
                // press requests.
                if(screenFlag) {
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ALog.i("screen="+MainActivity.this.getRequestedOrientation());
                    screenFlag=false;
                }
                else {
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ALog.i("screen="+MainActivity.this.getRequestedOrientation());
                    screenFlag=true;
                }
            }
        });
        // Both stay invisible until used; the record button is made visible through
        // MSG_SCREEN_RECORD once capture starts.
        screenBtn.setVisibility(View.INVISIBLE);
        lupingBtn.setVisibility(View.INVISIBLE);

        lupingBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Raw screen coordinates are used because coordinates relative to the view shift
                // as the view itself moves.
                int rawX= (int) event.getRawX();//保存手指在屏幕中的位置
                int rawY= (int) event.getRawY();
                switch(event.getAction()& MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:

                        v.setPressed( true);
                        isDrag=false;
                        // Stops the parent from intercepting the gesture so the drag is not taken
                        // away mid-move.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        lastX=rawX;
                        lastY=rawY;
                        if(v.getParent()!=null){
                            ViewGroup viewGroup= (ViewGroup) v.getParent();
                            parentHeight=viewGroup.getHeight();
                            parentWidth=viewGroup.getWidth();
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Parent size is only known after ACTION_DOWN reads it; with zero size the
                        // bounds cannot be computed, so no drag happens.
                        if(parentHeight<=0||parentWidth<=0){
                            isDrag=false;
                            break;
                        }
                        int dx=rawX-lastX;
                        int dy=rawY-lastY;
                        // Straight-line finger travel since the last point, for example dx 3 and
                        // dy 4 give 5; only travel above slop moves the button.
                        int distance= (int) Math.sqrt((double)dx*dx+(double)dy*dy);
                        if(distance==0||distance<=slop){
                            isDrag=false;
                        }else{
                            isDrag=true;
                            float x=v.getX()+dx;
                            float y=v.getY()+dy;
                            // Keeps the button inside the parent horizontally: with parent width
                            // 1080 and button width 100, x is clamped to 0..980.
                            if(x<0)
                                x=0;
                            else if(x>parentWidth-v.getWidth())
                                x=parentWidth-v.getWidth();
                            // The vertical bounds test uses the button's current position, not the
                            // new y, so y is pulled back only when the button already sits outside
                            // the top or bottom.
                            if(v.getY()<0)
                                y=0;
                            else if(v.getY()+v.getHeight()>parentHeight)
                                y=parentHeight-v.getHeight();
                            v.setX(x);
                            v.setY(y);
                            lastX=rawX;
                            lastY=rawY;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isDrag()){
                            v.setPressed(false);
                        }
                        // On release the button may animate to the right edge; see welt.
                        welt(rawX,v);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                }
                // During a drag, true consumes the event so the view's own click handling does not
                // run; otherwise the activity's onTouchEvent answer, usually false, lets the view
                // handle the touch and fire its click.
                return isDrag()||MainActivity.super.onTouchEvent(event);
            }
        });
        liveBtn=findViewById(R.id.live_btn);
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALog.i("ipport=push_stream_url","rtmp://192.168.1.157:1935/videolive/111");
                // Writes a fixed push address to the default shared preferences under
                // push_stream_url before PushActivity starts.
                PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                        .putString("push_stream_url", "rtmp://192.168.1.157:1935/videolive/").commit();
                final String[] dialogItems = {"高清","流畅"};
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("请选择演示视频清晰度")
                        .setSingleChoiceItems(dialogItems, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0://高清
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_resolution", "5").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_bitrate", "3000000").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_fps", "30").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("smooth_skin_level", "1").commit();
                                        break;
                                    case 1://流畅
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_resolution", "1").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_bitrate", "500000").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("video_fps", "15").commit();
                                        PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                                .putString("smooth_skin_level", "0").commit();
                                        break;
                                }
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, PushActivity.class);
                        intent.putExtra("id", "111");
                        // Started for a result so that leaving PushActivity tells the page to stop
                        // the broadcast.
                        startActivityForResult(intent, WEB_LIVE_STOP);
                        dialog.dismiss();
                    }
                })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ALog.i("stop live");
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancel also tells the page to stop, so the page does not
                                        // stay in a live state.
                                        mWebView.loadUrl("javascript:stopliveBroadcast()");

                                    }
                                });
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        liveBtn.setVisibility(View.INVISIBLE);
        // Resumes the WebView after setup, matching the onResume and onPause calls made with the
        // activity lifecycle.
        mWebView.onResume();
    }

    private boolean isDrag(){
        return isDrag;
    }

    private boolean isLeftSide(View v){
        // Exact float comparison: true only when x is precisely 0, as after a clamp in the drag
        // handler.
        if(v.getX()==0){
            return true;
        }
        return false;
    }

    private boolean isRightSide(View v){
        // True only when x is exactly parentWidth minus the button width, as after a clamp or a
        // completed welt animation.
        if(v.getX()==parentWidth-v.getWidth()){
            return true;
        }
        return false;
    }

    /**
     * Snaps the button to the right edge when released in the right half of the parent, animating
     * for 500 ms by the remaining distance; for example parent 1080, button 100, x 700 gives
     * xBy(280), ending at 980. Release in the left half leaves it where it is. Both sides can be
     * true only when the button is as wide as its parent, and then nothing moves.
     */
    private void welt(final int rawX,final View v){
        if(isLeftSide(v)&&isRightSide(v)){
            return;
        }
        if(rawX>=parentWidth/2){
            v.animate().setInterpolator(new DecelerateInterpolator()).
            setDuration(500).xBy(parentWidth-v.getWidth()-v.getX()).start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs the action code; also reached from lupingBtn's touch listener when no drag is in
        // progress.
        ALog.i("video click="+event.getAction());
        return super.onTouchEvent(event);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createScreenCapture() {
            //获取mediaProject
            isRecording=true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, SCREEN_RECORD);
                    mHandle.obtainMessage(MSG_SCREEN_RECORD,true).sendToTarget();
                }
            },1000);
    }

    private void stopScreenRecord(){
        // Must only run after a SCREEN_RECORD result set mVideoRecorder; that branch sets
        // audioClient and mediaProjection first, so all three are non-null whenever mVideoRecorder
        // is. The recorder and audio stop before the sender, so no new data is queued while the
        // sender shuts down.
        mVideoRecorder.quit();
        mVideoRecorder = null;
        audioClient.stop();
        audioClient = null;
        mediaProjection.stop();
        if (streamingSender!=null){
            streamingSender.sendStop();
            streamingSender.quit();
            streamingSender=null;
        }
        if (executorService != null) {
            // shutdown lets the running sender task finish but accepts no new tasks.
            executorService.shutdown();
            executorService = null;
        }
    }

    private void startExpandWeb(String url){
        // Builds an http address on the websocket host and sends it to an open expansion listener
        // if one is registered, otherwise opens ExpandActivity with that address.
        String ip=mWebSocketManager.getWebsocketIp();
        final String urlStr="http://"+ip+url;
        if(mSensorManager.getExpandRemoteListener()!=null)
            mSensorManager.getExpandRemoteListener().OnRefreshWeb(urlStr);
        else {
            Intent intent=new Intent(this,ExpandActivity.class);
            intent.putExtra("url",urlStr);
            startActivity(intent);
        }
    }

    //只有云端与本地页面在带 AndroidWebView 的本WebView中加载, 其他网页用浏览器打开
    private void loadWebUrl(String url){
        // Only pages from the websocket host (the prefix includes the trailing slash) or bundled
        // assets load in this WebView with its bridge; any other address goes to an external
        // viewer through ACTION_VIEW. If getWebsocketIp returns host:port, the port must appear in
        // the url too.
        if(url.startsWith("http://"+mWebSocketManager.getWebsocketIp()+"/")||url.startsWith("file:///android_asset/")){
            mWebView.loadUrl(url);
        }else{
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
        }
    }

    //开启摄像机
    private void videoCapture(){
        Intent videoIntent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);//0 最差质量 1 最高质量
        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 6);
        // The system recorder is asked for its lowest quality and a 10 second limit; the result
        // comes back under VIDEO_CAPTURE.
        videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,10);//秒
        startActivityForResult(videoIntent,VIDEO_CAPTURE);
    }

    //权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_OPEN:
                // Starting from grantResults.length>0 means an empty result, which Android returns
                // when the request is interrupted, counts as denied; one denied entry among
                // several is enough to show the dialog.
                boolean allGranted=grantResults.length>0;
                for(int grantResult:grantResults){
                    allGranted&=grantResult==PackageManager.PERMISSION_GRANTED;
                }
                if(allGranted)
                    break;
                Toast.makeText(this,"权限申请被拒绝提示，需进行“设置-应用程序”，手动授权！",
                        Toast.LENGTH_SHORT).show();
                AlertDialog dialog= new AlertDialog.Builder(this)
                        .setMessage("需要开启权限才能使用此功能")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // Opens this app's system settings page so the user can grant
                                // permissions by hand.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }

                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this,"没有授予权限,部分功能无法正常使用",Toast.LENGTH_SHORT).show();

                            }
                        })
                        .create();
                dialog.show();
                break;
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ALog.i("request code ="+requestCode +" resultcode ="+resultCode);
        // Results are dispatched by request code; most branches do not check resultCode and rely
        // on data being null or lacking the expected extras when the user backs out.
        switch (requestCode) {
            case BLUETOOTH_OPEN:
                ALog.i("蓝牙打开");
                // BLE starts once the enable prompt returns.
                mSensorManager.initBle();
                break;
            case VIDEO_CAPTURE:
                if(data==null)
                    break;
                // The recorder activity sets cancel when the user abandons recording; the page is
                // told through UpdateStuRecordingVideoState, and videoUpload still runs but
                // returns at once if no video_path came back.
                String canceled=data.getStringExtra("cancel");
                if(canceled!=null) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObjectCancel = new JSONObject();
                            try {
                                jsonObjectCancel.put("recordingVideoState", canceled);
                                ALog.i("cancel=" + jsonObjectCancel.toString());
                                mWebView.loadUrl("javascript:UpdateStuRecordingVideoState(" + jsonObjectCancel.toString() + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                videoUpload(data.getStringExtra("video_path"));
                break;
            case SCAN_CODE:
                ALog.i("扫码返回");
                break;
            case SCAN_LOG:

                if(data!=null){
                    // An empty scan result is treated as a failed scan and only a toast is shown.
                    String result=data.getStringExtra("SCAN_RESULT");
                    ALog.i("websocket status="+mWebSocketManager.getStatus());
                    if(result==null||"".equals(result)) {
                        Toast.makeText(this,"网络连接失败，请设置网络后重新扫码",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //判断二维码内容
                    if(result.contains("dislzstudentuse")){
                        // A code containing the student-use marker is treated as a page address
                        // and opened through loadWebUrl, so it loads here only if it points at the
                        // websocket host.
                        loadWebUrl("http://"+result);
                        return;
                    }
                    final JSONObject jsonObject=new JSONObject();
                    try {

                        // Other codes are sent to the page as login info together with the device
                        // MAC from the websocket manager.
                        jsonObject.put("loginQrCodeInfo",result);
                        jsonObject.put("groupDevName",mWebSocketManager.getNewMac());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UploadLoginQrCodeInfo("+jsonObject.toString()+")");
                                ALog.i("scan log ="+jsonObject.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case PHOTO_FROM_ALBUM:
                if(data==null)
                    break;
                Uri selectedImage=data.getData();
                ALog.i("uri="+selectedImage.toString());
                Bitmap bitmap;

                        try {
                            InputStream is=getContentResolver().openInputStream(selectedImage);
                            //压缩
                            BitmapFactory.Options options=new BitmapFactory.Options();
                            // The first decode reads only the image size; it consumes the stream,
                            // so the stream is reopened for the real decode.
                            options.inJustDecodeBounds=true;
                            BitmapFactory.decodeStream(is,null,options);
                            is.close();
                            // Sample size 4 decodes a quarter of each dimension, and RGB_565 uses
                            // two bytes a pixel: a 4000x3000 photo takes about 1.5 MB instead of
                            // 48 MB at full size in ARGB_8888.
                            options.inSampleSize=4;
                            ALog.i("options.inSampleSize="+options.inSampleSize);
                            options.inJustDecodeBounds=false;
                            options.inPreferredConfig=Bitmap.Config.RGB_565;
                            options.inDither=true;
                            is=getContentResolver().openInputStream(selectedImage);
                            bitmap=BitmapFactory.decodeStream(is,null,options);
                            is.close();

                            final String text=bitmapToBase64(bitmap);
                            JSONObject jsonObject=new JSONObject();
                            jsonObject.put("usertype","Teacher");
                            jsonObject.put("img","base64image#"+"data:image/jpg;base64,"+text);
                            // Only the decoded bitmap is uploaded; the page learns the result
                            // through imgUpload's callbacks.
                            imgUpload(bitmap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                break;
            case HOME_WORK_RECORD:
                ALog.i("学生视频返回");
                if(data!=null){
                    // The dialog is stored in mLoadingDialog so the upload callbacks can close it;
                    // if the recording was cancelled it closes at once.
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(this, "正在上传..");

                    if(data.getStringExtra("cancel")!=null){
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                    }
                    String videoPath = data.getStringExtra("video_path");


                    ALog.i("video="+videoPath);
                    // true lets the recorded file be deleted after a successful upload.
                    homeWorkVideoUpload(videoPath,true);
                }
                break;
            case HOME_WORK_IMPORT:
                if(data!=null){
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(this, "正在上传..");
                    Uri video = data.getData();
                    ALog.i("selectedvideo="+video.toString());
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    // Resolves the picked video to a file path through the media store's DATA
                    // column; the query must return at least one row for moveToFirst to land on
                    // it.
                    Cursor c = getContentResolver().query(video, filePathColumns, null, null,null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    String videoPath = c.getString(columnIndex);
                    ALog.i("video="+videoPath);
                    c.close();
                    // false keeps the imported file, which belongs to the user's gallery.
                    homeWorkVideoUpload(videoPath,false);
                }
                break;
            case HOME_WORK_AUDIO:
                if(data!=null) {
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(this, "正在上传..");
                    String path = data.getStringExtra("path");
                    // An empty path means nothing was recorded, so the dialog closes without
                    // uploading.
                    if(path!=null&&!"".equals(path))
                        homeworkAudioUpload(path);
                    else
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                }
                break;
            case EVENT_SCREENSHOT:
                super.onActivityResult(requestCode, resultCode, data);
                //截屏
                Log.e("whh0914", "captureScreen...");
                DisplayMetrics displayMetricsShot = new DisplayMetrics();
                WindowManager windowManagerShot = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display defaultDisplayShot = windowManagerShot.getDefaultDisplay();
                defaultDisplayShot.getMetrics(displayMetricsShot);
                int displayWidthShot = displayMetricsShot.widthPixels;
                int displayHeightShot = displayMetricsShot.heightPixels;
                Log.e("whh0914", "displayMetrics width=" + displayWidthShot + ", height=" + displayHeightShot);
                // Full-screen RGBA reader holding at most two frames, which is all the single
                // screenshot needs.
                final ImageReader mImageReaderShot = ImageReader.newInstance(
                        displayWidthShot,
                        displayHeightShot,
                        PixelFormat.RGBA_8888,
                        2
                );
                // The projection comes from the consent result; a mirroring virtual display
                // renders the screen into the reader's surface.
                final MediaProjection imgMediaProjectionShot=mediaProjectionManager.getMediaProjection(resultCode, data);
                final VirtualDisplay virtualDisplayShot = imgMediaProjectionShot.createVirtualDisplay("screen-mirror",
                        displayWidthShot, displayHeightShot, displayMetricsShot.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReaderShot.getSurface(), null,
                        null);
                //延时100ms，保证 VirtualDisplay 初始化完成
                new Handler().postDelayed(new Runnable() {
                    // Runs 100 ms later on this thread, giving the virtual display time to deliver
                    // a frame.
                    public void run() {
                        //获取Image
                        Image image = null;
                        try {
                            // acquireLatestImage drops older frames; it returns null if no frame
                            // arrived in time, and then only the cleanup in finally runs.
                            image = mImageReaderShot.acquireLatestImage();
                            if (image != null) {
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                int imagewidth = image.getWidth();
                                int imageheight = image.getHeight();
                                Log.e("whh0914", "image width=" + imagewidth + ", height=" + imageheight);
                                //每个像素的间距
                                int pixelStride = planes[0].getPixelStride();
                                //总的间距
                                int rowStride = planes[0].getRowStride();
                                // Rows may be padded past the visible width: with width 1080,
                                // pixelStride 4 and rowStride 4352, padding is 32 bytes, so the
                                // bitmap is made 1088 pixels wide to match the buffer layout for
                                // copyPixelsFromBuffer.
                                int rowPadding = rowStride - pixelStride * imagewidth;

                                // 创建bitmap
                                Bitmap bitmap = Bitmap.createBitmap(imagewidth + rowPadding / pixelStride, imageheight, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);

                                Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                                if (newbitmap!=null) {
                                    ALog.i("屏幕截图成功!");
                                    final String text = bitmapToBase64(newbitmap);
                                    // The upload carries screenInfo from the last
                                    // webStartScreenShot call as its metadata; on success the page
                                    // gets the same image as a data URL through UploadScreenShort.
                                    UploadUtils.uploadScreenshot("", text, screenInfo, new VideoUploadListener() {

                                        @Override
                                        public void OnVideoUploadStatus(String result) {
                                            ALog.i("");
                                            if (result.equals("success")) {
                                                JSONObject jsonObjectTmp = new JSONObject();
                                                try {
                                                    jsonObjectTmp.put("img", "data:image/jpeg;base64," + text);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                mWebView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mWebView.loadUrl("javascript:UploadScreenShort(" + jsonObjectTmp.toString() + ")");
                                                    }
                                                });
                                            } else {
                                                // Upload failure shows a toast through mHandle
                                                // because this callback may not run on the main
                                                // thread.
                                                mHandle.obtainMessage(MSG_TOAST, "截屏失败").sendToTarget();
                                            }
                                        }
                                    });
                                }
                                newbitmap.recycle();
                            }
                        } catch (Exception e) {
                            ALog.i("截图出现异常：" + e.toString());
                        } finally {
                            // 释放虚拟屏
                            if (mImageReaderShot != null) {
                                // The reader, virtual display and projection are released whether
                                // or not capture succeeded, so the next screenshot asks for
                                // consent again.
                                mImageReaderShot.close();
                            }
                            if (virtualDisplayShot != null) {
                                virtualDisplayShot.release();
                            }
                            mImageReaderShot.setOnImageAvailableListener(null, null);
                            imgMediaProjectionShot.stop();
                        }
                    }
                }, 100);

                break;
            case PHOTO_CODE_STUDENT:

                try {
                    // imageUri was set by showStudentPhotoSelect before the camera started; the
                    // camera wrote the full photo into that file.
                    InputStream is=getContentResolver().openInputStream(imageUri);
                    //压缩
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inJustDecodeBounds=true;
                    BitmapFactory.decodeStream(is,null,options);
                    is.close();
                    // Sample size 1 keeps full resolution for student photos, while teacher photos
                    // are reduced by 4.
                    options.inSampleSize=1;
                    ALog.i("options.inSampleSize="+options.inSampleSize);
                    options.inJustDecodeBounds=false;
                    options.inPreferredConfig=Bitmap.Config.RGB_565;
                    options.inDither=true;
                    is=getContentResolver().openInputStream(imageUri);
                    bitmap=BitmapFactory.decodeStream(is,null,options);
                    is.close();

                    final String textTmp=bitmapToBase64(bitmap);
                    JSONObject jsonObjectImg=new JSONObject();
                    jsonObjectImg.put("rowIndex",imgTable.row);
                    jsonObjectImg.put("cellIndex",imgTable.col);

                    String ip=getLocal();
                    // Without a saved server address there is nowhere to upload, so the branch
                    // ends after decoding.
                    if(ip==null||"".equals(ip)) {
                        ALog.i("ip nulls");
                        return;
                    }
                    ip="http://"+ip+"/Api/File/UploadPicWithThumbnail ";

                    UploadUtils.uploadFile(MainActivity.this,bitmap, ip,null,null, new VideoUploadListener() {
                        @Override
                        public void OnVideoUploadStatus(String result) {
                            try {
                                // The server reply is added as image#<reply> to the cell object
                                // holding rowIndex and cellIndex.
                                jsonObjectImg.put("img","image#"+result);
                            } catch (JSONException e) {

                            }
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {

                                    // The object is passed as a quoted JSON string, not an object
                                    // literal, so UpdatePhoto receives text it must parse.
                                    mWebView.evaluateJavascript("UpdatePhoto("+JSONObject.quote(String.valueOf(jsonObjectImg))+")", null);
                                }
                            });

                            ALog.i("jsonObjectImg="+jsonObjectImg.toString());
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PHOTO_CODE_TEACHER:
            ALog.i("teacher photo");
                try {
                    // Same two-pass decode as the album branch with sample size 4, for the file
                    // behind imageUri set by photoFromCamera or CameraShot.
                    InputStream is=getContentResolver().openInputStream(imageUri);
                    //压缩
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inJustDecodeBounds=true;
                    BitmapFactory.decodeStream(is,null,options);
                    is.close();
                    options.inSampleSize=4;
                    ALog.i("options.inSampleSize="+options.inSampleSize);
                    options.inJustDecodeBounds=false;
                    options.inPreferredConfig=Bitmap.Config.RGB_565;
                    options.inDither=true;
                    is=getContentResolver().openInputStream(imageUri);
                    bitmap=BitmapFactory.decodeStream(is,null,options);
                    is.close();

                    final String text=bitmapToBase64(bitmap);

                    imgUpload(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case PHOTO_CODE:
                // This branch only proceeds with RESULT_OK; it uses the small thumbnail the camera
                // puts in the data extra, not a file.
                if(resultCode==Activity.RESULT_OK&&data!=null){
                    Bitmap bitmapShot= (Bitmap) data.getExtras().get("data");
                    final String textShot=bitmapToBase64(bitmapShot);
                    final JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("row",imgTable.row);
                        jsonObject.put("col",imgTable.col);
                        jsonObject.put("img","base64image#"+"data:image/jpg;base64,"+textShot);
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdatePhoto("+String.valueOf(jsonObject)+")");
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SCREEN_CAP:
            case SCREEN_RECORD:
                // A null projection means consent was refused or no data came back, so the record
                // button is hidden and both flags are reset.
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection == null) {
                    Log.e("@@", "media projection is null");
                    draggingButton.setVisibility(View.GONE);
                    screenRecordFlag = false;
                    isRecording = false;
                    return;
                }
                if (TextUtils.isEmpty(rtmpAddr)) {
                    Toast.makeText(this, "rtmp address cannot be null", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The sender starts before the recorder so the collector has somewhere to send the
                // first FLV packets; the collector checks for null because stopScreenRecord clears
                // the sender.
                streamingSender = new RtmpStreamingSender();
                streamingSender.sendStart(rtmpAddr);
                RESFlvDataCollecter collecter = new RESFlvDataCollecter() {
                    @Override
                    public void collect(RESFlvData flvData, int type) {
                        if (streamingSender != null) {
                            streamingSender.sendFood(flvData, type);
                        }
                    }
                };
                coreParameters = new RESCoreParameters();
                audioClient = new RESAudioClient(coreParameters);
                // If audio setup fails, the branch stops before creating the video recorder, so
                // mVideoRecorder stays null and stopScreenRecord is never called for this attempt.
                if (!audioClient.prepare()) {
                    LogTools.d("!!!!!audioClient.prepare()failed");
                    return;
                }
                // Screen video and audio feed the same collector, so both streams reach the one
                // RTMP sender.
                mVideoRecorder = new ScreenRecorder(collecter, 1280, 720, 800000, 1, mediaProjection);
                mVideoRecorder.start();
                audioClient.start(collecter);
                executorService = Executors.newCachedThreadPool();
                // The sender is a Runnable and loops on an executor thread until sendStop and quit
                // end it.
                executorService.execute(streamingSender);
                Toast.makeText(this, "开始投屏。。。", Toast.LENGTH_SHORT).show();
                break;
            case WEB_LIVE_STOP:
                // Returning from PushActivity, with any result, tells the page the live broadcast
                // has stopped.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:stopliveBroadcast()");
                    }
                });
                break;
        }
    }

    private String getImagePath(Uri uri, String selection){
        // Reads the DATA column of the first matching row; returns null when the query yields no
        // cursor or no rows.
        String path=null;
        Cursor cursor=getContentResolver().query(uri,null,selection,null,null);
        if(cursor!=null){
            if(cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private String bitmapToBase64(Bitmap bitmap){
        // Encodes as JPEG at quality 50 and then Base64 with the DEFAULT flag, which inserts line
        // breaks into long output; returns null for a null bitmap or on an IOException.
        String result=null;
        ByteArrayOutputStream baos=null;
        try {
            if(bitmap!=null){
                baos=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,50,baos);

                baos.flush();
                baos.close();
                byte[] bitmapBytes= baos.toByteArray();
                result= Base64.encodeToString(bitmapBytes,Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Closing a ByteArrayOutputStream has no effect, so closing it again in finally is
            // harmless.
            try {
                if(baos!=null){
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    private void videoUpload(Intent data){

        // Uploads a video picked by URI, naming it after the last path segment of the URI.
        // Teachers send teachingRecordid, filename and groupid; students send row, filename and
        // col, in matching key and value order.
        Uri video=data.getData();
        String[] strs=video.toString().split("/");
        ArrayList<String> keys=new ArrayList<>();
        ArrayList<String> values=new ArrayList<>();

        if(isTeacherFlag) {
            keys.add("teachingRecordid");
            keys.add("filename");
            keys.add("groupid");
            values.add(teachingRecordId);
            values.add(strs[strs.length-1]);
            values.add(groupId);
        }else{
            keys.add("row");
            keys.add("filename");
            keys.add("col");
            values.add(row);
            values.add(strs[strs.length-1]);
            values.add(col);
        }

        String result=getLocal();

        if(result!=null&&!"".equals(result)) {
            UploadUtils.uploadFile(MainActivity.this, video, "http://" + result + "/Api/File/Upload", keys, values,new VideoUploadListener(){

                @Override
                public void OnVideoUploadStatus(final String result) {
                    try {
                        // The reply must be JSON with Theid and thumbWebUrl, plus teachingRecordId
                        // and groupId for teachers; a missing key skips the page update.
                        JSONObject resultJson = new JSONObject(result);
                        final JSONObject webJson = new JSONObject();
                        if(isTeacherFlag) {
                            webJson.put("teachingrecordid", resultJson.getString("teachingRecordId"));
                            webJson.put("groupid", resultJson.getString("groupId"));
                        }else{
                            webJson.put("row", row);
                            webJson.put("col", col);
                        }
                        webJson.put("video", "video#" + resultJson.getString("Theid")+"#"+resultJson
                                .getString("thumbWebUrl"));
                        Log.i("video",webJson.toString());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateVideo(" + String.valueOf(webJson) + ")");
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }else{
            ALog.i("ip nulls");
        }
    }

    private void homeworkAudioUpload(String filename){

        // A null file name ends the upload and closes the loading dialog so it does not stay on
        // screen.
        if(filename==null){
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }



        String[] strs=filename.split("/");
        ArrayList<String> keys=new ArrayList<>();
        ArrayList<String> values=new ArrayList<>();

        keys.add("studentHomeworkId");
        keys.add("filename");
        // teachingRecordId here holds the homework id stored by webStudentHomeworkGetAudio, sent
        // under studentHomeworkId.
        values.add(teachingRecordId);
        values.add(strs[strs.length-1]);



        String result=getLocal();

        if(result!=null&&!"".equals(result)) {
            UploadUtils.uploadAudioFile(MainActivity.this, filename, "http://" + result + "/Api/File//UploadAudio", keys, values,new VideoUploadListener(){

                @Override
                public void OnVideoUploadStatus(final String result) {
                    try {

                        // The dialog closes before parsing, so it closes even when the reply is
                        // not valid JSON.
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        JSONObject resultJson = new JSONObject(result);
                        final JSONObject webJson = new JSONObject();

                        webJson.put("audio",  resultJson
                                .getString("AudioWebUrl"));
                        ALog.i("webjson="+webJson.toString());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateStudentHomeworkAudio(" + String.valueOf(webJson) + ")");
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }else{
            WeiboDialogUtils.closeDialog(mLoadingDialog);
        }
    }

    private void homeWorkVideoUpload(String videoPath,boolean isDel){

        // Empty input closes the loading dialog that the caller opened.
        if(videoPath==null||"".equals(videoPath)){
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }

        // A frame is extracted to a file to serve as the uploaded thumbnail.
        String thumbPath=MediaUtils.getInstance().decodeFrameToFile(videoPath,1);

        String[] strs=videoPath.split("/");
        ALog.i("name="+strs[strs.length-1]);
        ArrayList<String> keys=new ArrayList<>();
        ArrayList<String> values=new ArrayList<>();

        keys.add("teachingRecordid");
        keys.add("filename");
        values.add(teachingRecordId);
        try {
            // The file name is URL-encoded as UTF-8, so my video.mp4 is sent as my+video.mp4.
            values.add(URLEncoder.encode(strs[strs.length-1],"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String result=getLocal();

        if(result!=null&&!"".equals(result)) {
            UploadUtils.uploadFile(MainActivity.this, videoPath, thumbPath, "http://" + result + "/Api/File/UploadVideoWithThumbnail", keys, values,new VideoUploadListener(){

                @Override
                public void OnVideoUploadStatus(final String result) {
                    try {
                        // The dialog closes before parsing so it never stays up on a bad reply.
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        JSONObject resultJson = new JSONObject(result);
                        final JSONObject webJson = new JSONObject();


                        webJson.put("videoThumb",  resultJson
                                .getString("thumbWebUrl"));
                        webJson.put("video",  resultJson
                                .getString("VideoWebUrl"));
                        ALog.i("webjson="+webJson.toString());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateStudentHomeworkVideo(" + String.valueOf(webJson) + ")");
                            }
                        });
                        // Only recordings made by the app are deleted after upload; imported
                        // gallery videos are kept.
                        if(isDel){
                            File file=new File(videoPath);
                            if(file.exists())
                                file.delete();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            ALog.i("ip nulls");
            WeiboDialogUtils.closeDialog(mLoadingDialog);
        }
    }
    
    private void videoUpload(String path){
        // Uploads a recording from BasicVideoActivity with a thumbnail; the form keys follow
        // isTeacherFlag as in the URI variant.
        ALog.i("url="+path);
        if(path==null||"".equals(path))return;


        String thumbPath=MediaUtils.getInstance().decodeFrameToFile(path,1);

        String[] strs=path.split("/");
        ALog.i("name="+strs[strs.length-1]);
        ArrayList<String> keys=new ArrayList<>();
        ArrayList<String> values=new ArrayList<>();

        if(isTeacherFlag) {
            keys.add("teachingRecordid");
            keys.add("filename");
            keys.add("groupid");
            values.add(teachingRecordId);
            values.add(strs[strs.length-1]);
            values.add(groupId);
            ALog.i("upload true");
        }else{
            keys.add("row");
            keys.add("filename");
            keys.add("col");
            values.add(row);
            values.add(strs[strs.length-1]);
            values.add(col);
        }

        String result=getLocal();
        if(result!=null&&!"".equals(result)) {
            UploadUtils.uploadFile(MainActivity.this, path, thumbPath, "http://" + result + "/Api/File/UploadVideoWithThumbnail", keys, values,new VideoUploadListener(){

                @Override
                public void OnVideoUploadStatus(final String result) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        final JSONObject webJson = new JSONObject();
                        // For students, the page receives a video#id#thumbnail string through
                        // UpdateVideo; for teachers, the three reply fields go to
                        // UpdateTeacherVideo.
                        if (!isTeacherFlag) {
                            webJson.put("teachingrecordid",resultJson.getString("teachingRecordId"));
                            webJson.put("groupid", resultJson.getString("groupId"));
                            webJson.put("video", "video#" + resultJson.getString("Theid") + "#" + resultJson
                                    .getString("thumbWebUrl"));
                            ALog.i("record video=", webJson.toString());
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript: UpdateVideo(" + String.valueOf(webJson) + ")");
                                }
                            });
                        } else {
                            webJson.put("VideoWebUrl",resultJson.getString("VideoWebUrl"));
                            webJson.put("thumbWebUrl",resultJson.getString("thumbWebUrl"));
                            webJson.put("Theid",resultJson.getString("Theid"));
                            ALog.i("record video=", webJson.toString());
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript: UpdateTeacherVideo(" + String.valueOf(webJson) + ")");
                                }
                            });

                        }
                        // The local file is deleted only after the reply parsed, so a failed or
                        // malformed upload keeps the recording.
                        File file=new File(path);
                        if(file.exists())
                            file.delete();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            ALog.i("ip nulls");
        }
    }

    private void imgStuUpload(Bitmap bitmap){
        // Uploads a bitmap to the thumbnail endpoint and passes the reply, quoted as a JSON
        // string, to UpdateTeacherPhotoUrl.
        if(bitmap==null||"".equals(bitmap))return;
        String result=getLocal();

        if(result!=null&&!"".equals(result)) {
            result="http://"+result+"/Api/File/UploadPicWithThumbnail ";
            UploadUtils.uploadFile(MainActivity.this,bitmap, result,null,null, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(final String result) {
                    ALog.i("img result="+result);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("UpdateTeacherPhotoUrl("+JSONObject.quote(result)+")", null);
                        }
                    });
                }
            });
        }else{
            ALog.i("ip nulls");
        }
    }

    //上传文件
    private void imgUpload(Bitmap bitmap){
        // Uploads a bitmap to the picture endpoint; the reply reaches the page twice, as a quoted
        // string for UpdateTeacherPhotoUrl and as imageurl#<reply> inside an object for
        // UpdateTeacherPhoto.
        if(bitmap==null||"".equals(bitmap))return;

        String result=getLocal();

        if(result!=null&&!"".equals(result)) {
            result="http://"+result+"/Api/File/UploadPic";
            UploadUtils.uploadFile(MainActivity.this,bitmap, result,null,null, new VideoUploadListener() {

                @Override
                public void OnVideoUploadStatus(final String result) {
                    ALog.i("img result="+result);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("UpdateTeacherPhotoUrl("+JSONObject.quote(result)+")", null);
                        }
                    });

                    final JSONObject jsonObject=new JSONObject();
                    try {

                        jsonObject.put("usertype","Teacher");
                        jsonObject.put("img","imageurl#"+result);
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateTeacherPhoto("+String.valueOf(jsonObject)+")");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            ALog.i("ip nulls");
        }
    }

    private String getLocal(){
        String ipInfo= FileUtils.jsonReadFile("generalInfo.json",MainActivity.this);
        String result=null;
        if(ipInfo!=null&&!"".equals(ipInfo)) {
            JSONObject ipJson=null;
            try {
                ipJson=new JSONObject(ipInfo);
                result=ipJson.getString("iPSet");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }else{
            return null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        hideStatusNavigtor();
        ALog.i("onResume");
        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        ALog.i("onresume websocket status="+mWebSocketManager.getStatus());
        // A websocket that failed earlier is retried each time the activity returns to the
        // foreground.
        if(mWebSocketManager.getStatus()== WebSocketManager.WsStatus.CONNECT_FAIL){
            mWebSocketManager.reconnect();
        }

        // Closes any soft keyboard left open by the page while the activity was away.
        hideSoftKey();

        mWebView.onResume();
    }
    private void hideSoftKey(){
        // Hiding the keyboard needs a window token, taken from the decor view.
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView stops its page timers and media while the activity is hidden.
        mWebView.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and page state go into the same bundle, so restoreState can bring
        // them back after a recreate.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Timers are cancelled first so nothing posts to mHandle during teardown; then streaming,
        // the WebView, the websocket and the sensors are released, and last the receiver
        // registered in onCreate is unregistered.
        super.onDestroy();
        for(Timer timer:bleTimers){
            timer.cancel();
        }
        if(mVideoRecorder!=null){//停止录屏
            stopScreenRecord();
        }

        if(mWebView!=null) {
            mWebView.destroy();//销毁webview
            mWebView=null;
        }

        if(mWebSocketManager!=null) {
            mWebSocketManager.unregisterWebSocketDataListenr();
            mWebSocketManager.disconnect();
        }

        if(mSensorManager!=null){
            // Sensor callbacks are cut off so they no longer post to the destroyed WebView.
            mSensorManager.destroy();//删除传感器相关监听
            mSensorManager.unregisterSensorInfoChangeListener1();
            mSensorManager.unregisterSensorInfoChangeListener2();
            mSensorManager.unregisterSensorInfoChangeListener3();
            mSensorManager.unregisterSensorInfoChangeListener4();
        }
        unregisterReceiver(netStatusReceiver);
    }

    public String getSDPath(){
        // Returns the external storage root when it is mounted, otherwise null.
        File sdDir=null;
        boolean  sdCardExist= Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(sdCardExist){
            sdDir=Environment.getExternalStorageDirectory();
            String sdPath=sdDir.getAbsolutePath();
            ALog.i("sddir path="+sdPath);
            return sdPath;
        }
        return null;
    }

    public static String getDate() {
        // Builds a compact number from the current time with no separators or zero padding;
        // Calendar months start at 0, hence the +1, and HOUR is the 12-hour field. Used to make
        // photo file names differ.
        Calendar c = Calendar.getInstance();
        int years = c.get(Calendar.YEAR);
        int month=c.get(Calendar.MONTH);
        int date=c.get(Calendar.DATE);
        int hour=c.get(Calendar.HOUR);
        int minute=c.get(Calendar.MINUTE);
        int second=c.get(Calendar.SECOND);
        return years+""+(month+1)+date+hour+minute+second;
    }

    private void takePhoto(int type){
        // Asks the camera to write a full photo into a new file from CameraUtil; the result is
        // handled as PHOTO_CODE_TEACHER.
        Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageUri=CameraUtil.getOutputMediaFileUri(this);
        ALog.i("imageUri="+imageUri);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent,PHOTO_CODE_TEACHER);

    }

    private void CameraShot(){
        // Replaces any previous output_image.jpg in external storage and asks the camera to write
        // into it.
        File outputImage= new File( Environment.getExternalStorageDirectory(), "output_image.jpg");
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
            ALog.i("imageUri="+outputImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //first create a Uri object
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            imageUri= FileProvider.getUriForFile(this, "com.dordavia.skylabpro.fileProvider",outputImage);
        }else{
            imageUri=Uri.fromFile(outputImage);
        }
        //second start camera
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // open camera
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

        ALog.i("imageUri="+imageUri);

        // The flags let the camera app read and write the file behind the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent,PHOTO_CODE_TEACHER);
    }

    /**
     * Bridge object exposed to the page as AndroidWebView; its methods run on a WebView background
     * thread, so page calls go back through mWebView.post. Several methods store state in activity
     * fields that later results read.
     */
    class JSInterface{
        Context mContext;
        public JSInterface(Context context){
            mContext=context;
        }

        @JavascriptInterface
        public void webGetDeviceType(String info){
            final JSONObject jsonObject=new JSONObject();
            try {

                // Reports pad or phone, decided by whether the device has a telephony radio.
                jsonObject.put("deviceType",isPad());

                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:SendDeviceType("+jsonObject.toString()+")");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webChangeOrientation(String info){
            // Opens HomeWorkActivity on the websocket host with the path given under
            // Orientationurl.
            ALog.i("info="+info);
            try {
                JSONObject jsonObject=new JSONObject(info);
                String websocketIp=mWebSocketManager.getWebsocketIp();
                String url="http://"+websocketIp+jsonObject.getString("Orientationurl");
                Intent intent=new Intent(MainActivity.this,HomeWorkActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //扫码登录
        @JavascriptInterface
        public void webLoginByQrCode(){
            // The scan result returns under SCAN_LOG and is forwarded to the page as login info.
            Intent intent=new Intent(MainActivity.this,LoginActivity.class);
            startActivityForResult(intent,SCAN_LOG);
        }

        @JavascriptInterface
        public void webGetPhoto(String info){
            // Stores the target cell, then offers teacher choices if the request has a usertype
            // key, whatever its value, otherwise opens the student camera at once.
            ALog.i("web "+info);
            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(info);
                if(jsonObject.has("row")) {
                    imgTable.row = jsonObject.getString("row");
                }
                if(jsonObject.has("col"))
                    imgTable.col=jsonObject.getString("col");
                //判断教师学生

                if(jsonObject.has("usertype"))
                    showTeacherPhotoSelect();
                else
                    showStudentPhotoSelect();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webCloseSubThreadWeb(){
            // Returns the main WebView to the sign-in page.
            ALog.i("expandclose");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("file:///android_asset/SignIn.html");
                }
            });
        }

        @JavascriptInterface
        public void webStudentHomeworkGetVideo(String info){
            //弹框是否用录像还是导入
            ALog.i("info="+info);

            try {
                JSONObject jsonObject=new JSONObject(info);
                teachingRecordId=jsonObject.getString("webStudentHomeworkGetVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            String[] items = {"录像","导入"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(which==0) {
                        //跳转录制视频activity
                        Intent intent = new Intent(MainActivity.this, BasicVideoV6Activity.class);
                        startActivityForResult(intent,HOME_WORK_RECORD);
                        dialog.dismiss();
                    }else{
                        //导入
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, HOME_WORK_IMPORT);
                    }
                }
            });
            builder.show();

        }

        @JavascriptInterface
        public void webStudentHomeworkGetAudio(String info){
            ALog.i("audio="+info);
            try {
                JSONObject jsonObject=new JSONObject(info);
                teachingRecordId=jsonObject.getString("webStudentHomeworkGetAudio");
                //跳转录制语音activity
                Intent intent=new Intent(MainActivity.this, DialogActivity.class);
                startActivityForResult(intent,HOME_WORK_AUDIO);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webGetVideo(String info){
            // A request carrying isteacher must also hold groupid, teachingrecordid and
            // video_duration, and sets isTeacherFlag to isteacher's value; any other request is a
            // student cell with rowIndex, cellIndex and video_duration. The recorder opens even
            // after a parse error, with a 4 second duration if none was read.
            ALog.i("webGetVideo "+info);
            JSONObject jsonObject= null;
            int duration=4;
            try {
                jsonObject = new JSONObject(info);
                if(jsonObject.has("isteacher")) {
                    groupId =  jsonObject.getString("groupid");
                    teachingRecordId =  jsonObject.getString("teachingrecordid");
                    duration= jsonObject.getInt("video_duration");
                    isTeacherFlag=jsonObject.getBoolean("isteacher");
                }else{
                    isTeacherFlag=false;
                    row=jsonObject.getString("rowIndex");
                    col=jsonObject.getString("cellIndex");
                    duration= jsonObject.getInt("video_duration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent=new Intent(MainActivity.this,BasicVideoActivity.class);
            intent.putExtra("video_duration",duration);
            startActivityForResult(intent,VIDEO_CAPTURE);
        }

        @JavascriptInterface
        public void webGeneralCrashData(String info){
            try {
                ALog.i("set IP="+info);
                JSONObject jsonObject=new JSONObject(info);
                if(jsonObject.has("iPSet")){
                    String ip=jsonObject.getString("iPSet");
                    ALog.i("ip set="+ip);
                    if(ip!=null&&!"".equals(ip)) {
                        if (mWebSocketManager.getStatus()== WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            if (!ip.equals(mWebSocketManager.getWebsocketIp())) {
                                mWebSocketManager.setWebscoketIP(ip);
                                mWebSocketManager.initClientHandler();
                            }
                        } else {
                            mWebSocketManager.setWebscoketIP(ip);
                            mWebSocketManager.initClientHandler();
                        }
                    }
                }
                FileUtils.jsonWriteFile(jsonObject,"generalInfo.json",MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGeneralReadData(){
            ALog.i("read local ip");
            mWebView.post(new Runnable() {
                @Override
                public void run() {

                    String jsonInfo= FileUtils.jsonReadFile("generalInfo.json",MainActivity.this);

                        if(jsonInfo!=null&&!"".equals(jsonInfo)){

                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonInfo);
                                 mWebView.loadUrl("javascript: SendGeneralReadData("+jsonObject.toString()+")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            String text="{iPSet:\"null\"}";
                            mWebView.loadUrl("javascript: SendGeneralReadData("+text+")");
                            ALog.i("IPset "+text);
                        }
                }
            });

        }

        //缓存活动用户信息
        @JavascriptInterface
        public void webCacheActiveUser(String info){
            if(info==null||"".equals(info))
                return;
            try {
                JSONObject jsonObject=new JSONObject(info);
                FileUtils.jsonWriteFile(jsonObject,"userInfo.json",MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetCacheActiveUser(){
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String message= FileUtils.jsonReadFile("userInfo.json",MainActivity.this);
                    ALog.i("websocket="+mWebSocketManager.getStatus());
                    if(message!=null&&!"".equals(message)) {
                        if (mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                mWebView.loadUrl("javascript: SendCacheActiveUser(" + jsonObject.toString() + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(MainActivity.this, "网络连接失败，请重新设置网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            },500);
        }

        @JavascriptInterface
        public void webCacheExpInfo(String info){
            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(info);
                String name=jsonObject.getString("userinfoTag");
                if(name!=null){
                    FileUtils.jsonWriteFile(jsonObject,name,MainActivity.this);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetCacheExpInfo(String info){
            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(info);
                String name=jsonObject.getString("userinfoTag");
                final String fileData=FileUtils.jsonReadFile(name,MainActivity.this);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(fileData!=null){
                                JSONObject jsonObject = new JSONObject(fileData);
                                mWebView.loadUrl("javascript: SendCacheExpInfo("+jsonObject.toString()+")");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //打开子页面
        @JavascriptInterface
        public void webOpenSubThreadWeb(String url){
            ALog.i("webOpenSubThreadWeb"+url);
            JSONObject jsonObject= null;
            String urlStr=null;
            try {
                jsonObject = new JSONObject(url);
                urlStr=jsonObject.getString("openSubThreadUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startExpandWeb(urlStr);
        }

        @JavascriptInterface
        public void webShowTipsMsg(String message){
            String content= "";
            try {
                content = new JSONObject(message).getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(MainActivity.this, content, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void webShowConfirmMsg(String message){
            //弹框
            String msg="";
            String title="";
            try {
                JSONObject jsonObject=new JSONObject(message);
                msg=jsonObject.getString("Message");
                title=jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           mWebView.post(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       JSONObject jsonObject=new JSONObject();
                                       jsonObject.put("state",true);
                                       mWebView.loadUrl("javascript: ResultConfirmMsg("+jsonObject.toString()+")");
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           });
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject=new JSONObject();
                                        jsonObject.put("state",false);
                                        mWebView.loadUrl("javascript: ResultConfirmMsg("+jsonObject.toString()+")");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).show();
        }


        //返回登录页面
        @JavascriptInterface
        public void webReturnLoginView(String message){
            ALog.i("webReturnLoginView="+message);
            // Only the text true deletes the cached user; any other value keeps it, and both
            // return to the sign-in page.
            if(message.equals("true")){
                FileUtils.delUserinfoFile("userInfo.json",MainActivity.this);
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("file:///android_asset/SignIn.html");
                }
            });

        }
        //截图上传
        @JavascriptInterface
        public void webStartScreenShot(String info){
            // Captures the current window from the decor view's drawing cache, stores info in
            // screenInfo, and uploads the image as Base64 JPEG to the group-read endpoint on the
            // saved server.
            ALog.i("开始截屏="+info);
            screenInfo=info;
            View dectorView=getWindow().getDecorView();
            // Destroying the old cache first forces a fresh capture instead of a stale image from
            // a previous call.
            dectorView.destroyDrawingCache();
            dectorView.setDrawingCacheEnabled(true);
            dectorView.buildDrawingCache();
            final Bitmap bitmap=dectorView.getDrawingCache();

            String ip=getLocal();
            ip="http://"+ip+"/Api/GroupRead/Upload";
            if(bitmap!=null){
                final String text =bitmapToBase64(bitmap);
                UploadUtils.uploadScreenshot(ip,text,info,new VideoUploadListener(){

                    @Override
                    public void OnVideoUploadStatus(final String result) {
                        ALog.i("");
                        // Only the exact reply success counts; the page then gets the image as a
                        // data URL through UploadScreenShort.
                        if(result.equals("success")){
                            JSONObject jsonObject=new JSONObject();
                            try {
                                jsonObject.put("img","data:image/jpeg;base64,"+text);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:UploadScreenShort("+jsonObject.toString()+")");
                                }
                            });
                        }else{
                            mHandle.obtainMessage(MSG_TOAST,"截屏失败").sendToTarget();
                        }
                    }
                });
            }
        }
        //整段保存
        @JavascriptInterface
        public void webScreenshots(String info){
            // Saves the raw request to 4.json, then builds a payload from userinfo's activeIndex,
            // createTime, fileSize, groupId, teachingRecordId and uploadTime plus a one-row table
            // with the first image, saves it as 3.json and posts it; any missing key throws and
            // nothing is sent.
            Log.i("整段截屏（趣味活动连连看、拖拽）",info);
            try {
                JSONObject jsonObjectInfo = new JSONObject(info);
                FileUtils.jsonWriteFile(jsonObjectInfo, "4.json", MainActivity.this);
                JSONObject jsonObjectTmp11 = jsonObjectInfo.getJSONObject("webScreenshots");
                JSONObject jsonObjectTmp = jsonObjectTmp11.getJSONObject("userinfo");
                JSONArray jsonArrayImg = jsonObjectTmp11.getJSONArray("data");
                JSONObject jsonElement = jsonArrayImg.getJSONObject(0);
                JSONObject jsonObjectTotal = new JSONObject();
                ALog.i("activeIndex=" + jsonObjectTmp.getLong("activeIndex"));
                jsonObjectTotal.put("activeIndex", jsonObjectTmp.getLong("activeIndex"));
                jsonObjectTotal.put("createTime", jsonObjectTmp.getString("createTime"));
                jsonObjectTotal.put("fileSize", jsonObjectTmp.getInt("fileSize"));
                jsonObjectTotal.put("groupId", jsonObjectTmp.getString("groupId"));
                jsonObjectTotal.put("isWebActivity", 1);
                jsonObjectTotal.put("teachingRecordId", jsonObjectTmp.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime", jsonObjectTmp.getString("uploadTime"));

                JSONObject tableJson = new JSONObject();
                //3.1 表头属性
                tableJson.put("isHead", 0);
                //3.2 元素赋值
                tableJson.put("No", "base64image#" + jsonElement.getString("data"));
                //3.3 表格内容设置
                JSONArray tableDataArray = new JSONArray();
                tableDataArray.put(0, tableJson);

                jsonObjectTotal.put("tableDataList", tableDataArray);
                Log.i("jsonObjectDataTmp", jsonElement.getString("data"));
                Log.i("jsonObjectTotal", jsonObjectTotal.toString());
                FileUtils.jsonWriteFile(jsonObjectTotal, "3.json", MainActivity.this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //整段html趣味活动选择题
        @JavascriptInterface
        public void webSendChoice(String info){
            // Saves the raw request to 2.json and builds a payload like webScreenshots, but the
            // table cell holds the webSendChoice text. The background-color and background-img
            // keys must exist and are copied only when non-empty.
            Log.i("导出整段html（趣味活动选择题）",info);
            try {
                JSONObject jsonObjectInfo = new JSONObject(info);
                FileUtils.jsonWriteFile(jsonObjectInfo,"2.json",MainActivity.this);
                //3.0 表格属性
                JSONObject jsonObjectTotal1 = jsonObjectInfo.getJSONObject("userinfo");
                Log.i("jsonObjectTotal12", jsonObjectInfo.getString("background-img"));
                JSONObject jsonObjectTotal = new JSONObject();
                jsonObjectTotal.put("activeIndex", jsonObjectTotal1.getLong("activeIndex"));
                jsonObjectTotal.put("createTime", jsonObjectTotal1.getString("createTime"));
                jsonObjectTotal.put("fileSize", jsonObjectTotal1.getInt("fileSize"));
                jsonObjectTotal.put("groupId", jsonObjectTotal1.getString("groupId"));
                jsonObjectTotal.put("isWebActivity", 1);
                if (jsonObjectInfo.getString("background-color") != null && !"".equals(jsonObjectInfo.getString("background-color"))) {
                    jsonObjectTotal.put("tableBackgroundColor", jsonObjectInfo.getString("background-color"));
                    ALog.i("tableBackgroundColor");
                }
                if (jsonObjectInfo.getString("background-img") != null && !"".equals(jsonObjectInfo.getString("background-img"))) {
                    jsonObjectTotal.put("tableBackgroundImg", jsonObjectInfo.getString("background-img"));
                    ALog.i("tableBackgroundImg");
                }
                jsonObjectTotal.put("teachingRecordId", jsonObjectTotal1.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime", jsonObjectTotal1.getString("uploadTime"));
                JSONObject tableJson = new JSONObject();
                //3.1 表头属性
                tableJson.put("isHead", 0);
                //3.2 元素赋值
                tableJson.put("No", jsonObjectInfo.getString("webSendChoice"));
                //3.3 表格内容设置
                JSONArray tableDataArray = new JSONArray();
                tableDataArray.put(0, tableJson);

                jsonObjectTotal.put("tableDataList", tableDataArray);
                FileUtils.jsonWriteFile(jsonObjectTotal, "3.json", MainActivity.this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();

                Log.i("jsonObjectTotal", jsonObjectTotal.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //整段html选择题上传图片
        @JavascriptInterface
        public void webUploadPicture(String info){
            // Saves the raw request to 4.json, where webScreenshots holds a JSON string that is
            // parsed again; builds an isWebActivity object with a one-row table from the first
            // image and saves it to 5.json.
            ALog.i("webUploadPicture info="+info);
            try {
                JSONObject jsonTmpObj = new JSONObject(info);
                FileUtils.jsonWriteFile(jsonTmpObj,"4.json",MainActivity.this);
                String jsonStr=jsonTmpObj.getString("webScreenshots");
                ALog.i("webScreenshots="+jsonStr);
                JSONObject jsonObjectTmp = new JSONObject(jsonStr);

                // 2  解析最外层的usrinfo json对象
                String userinfotmp=jsonObjectTmp.getString("userinfo");
                // 3 解析最外层的jsondata json对象
                JSONArray jsonArrayData=jsonObjectTmp.getJSONArray("data");
                JSONObject jsonObjectDataTmp=jsonArrayData.getJSONObject(0);

                // 4 构造返回json数据
                JSONObject jsonObjectBackUp=new JSONObject();
                jsonObjectBackUp.put("isWebActivity",1);
                // 4.1表格数据表头
                JSONObject tableRowTmp=new JSONObject();
                tableRowTmp.put("isHead",0);
                tableRowTmp.put("No","base64image#"+jsonObjectDataTmp.getString("data"));

                // 4.2 表格数据
                JSONArray jsonArrayData11=new JSONArray();
                jsonArrayData11.put(0,tableRowTmp);
                jsonObjectBackUp.put("tableDataList",jsonArrayData11);
               FileUtils.jsonWriteFile(jsonObjectBackUp,"5.json",MainActivity.this);
                // 将 userinfo 与表格数据拼接成一个 json 字符串
                String text=userinfotmp.substring(0,userinfotmp.length()-1)+","+
                        jsonObjectBackUp.toString().substring(1,jsonObjectBackUp.toString().length());
                ALog.i("uploadString="+text);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(text);
                    }
                }).start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //webview扫码
        @JavascriptInterface
        public void webScanQrCoder(String info){
            // Tells the page every sensor channel is removed, then opens the scanner with the
            // sensor list from data; a request without data stops after that notice.
            ALog.i("scan info="+info);
            removeSensor();
            JSONObject jsonObject= null;
            String sensorListInfo=null;
            try {
                jsonObject = new JSONObject(info);
                if(!jsonObject.has("data"))
                    return;
                sensorListInfo= jsonObject.getString("data");
                Intent intent=new Intent(MainActivity.this,CustomCaptureActivity.class);
                intent.putExtra("autoEnlarged",false);
                intent.putExtra("sensorlist",sensorListInfo);
                startActivityForResult(intent,SCAN_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //录音
        @JavascriptInterface
        public  void webVoiceRecord(String info){
            // Passes the command to mHandle so recorder start and stop happen on the main thread.
            ALog.i("info="+info);
            if(mHandle!=null)
                mHandle.obtainMessage(MSG_VOICE_RECORD,info).sendToTarget();
        }

        //学生手持设备直播
        @JavascriptInterface
        public void webstudentliveBroadcast(String id){
            // Streams to the websocket host (port removed) under the given teachingRecordId; it
            // starts only if no capture is running, and tells the page currentreturn(true) as soon
            // as the request is made, before consent.
            ALog.i("info="+id);
            try {
                JSONObject jsonObject=new JSONObject(id);
                String ip=mWebSocketManager.getWebsocketIp();
                if(ip.contains(":")){
                    String[] data=ip.split(":");
                    ip=data[0];
                }
                teachingRecordId=jsonObject.getString("teachingRecordId");
                rtmpAddr="rtmp://"+ip+":1935/videolive/"+teachingRecordId;
                if(!screenRecordFlag) {
                    createScreenCapture();
                    screenRecordFlag=true;
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            ALog.i("console live");
                            mWebView.loadUrl("javascript:currentreturn(true)");
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //当前是否在直播
        @JavascriptInterface
        public void webcurrentliveBroadcast(){
            // Reports screenRecordFlag to the page's currentreturn.
            ALog.i("touping ");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:currentreturn("+screenRecordFlag+")");
                }
            });
        }

        //线上参考
        @JavascriptInterface
        public void webliveBroadcast(String id){
            //获取websocket ip
            String teId=null;
            try {
                JSONObject jsonObject=new JSONObject(id);
                teId=jsonObject.getString("teachingRecordId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String ip=mWebSocketManager.getWebsocketIp();
            if(ip.contains(":")){
                String[] data=ip.split(":");
                ip=data[0];
            }

            PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                    .putString("push_stream_url", "rtmp://"+ip+":1935/videolive/"+teId).commit();
            final String[] dialogItems = {"高清","流畅"};
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("请选择演示视频清晰度")
                    .setSingleChoiceItems(dialogItems, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0://高清
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_resolution", "5").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_bitrate", "3000000").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_fps", "30").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("smooth_skin_level", "1").commit();
                                    break;
                                case 1://流畅
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_resolution", "1").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_bitrate", "500000").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("video_fps", "15").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                            .putString("smooth_skin_level", "0").commit();
                                    break;
                            }
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(MainActivity.this, PushActivity.class);
                            intent.putExtra("id",id);
                            startActivityForResult(intent, WEB_LIVE_STOP);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ALog.i("stop live");
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:stopliveBroadcast()");
                        }
                    });
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * flagFirst is false until the first reported buffer after a start command; db and frequency
     * hold the last values above the loudness threshold and are zeroed by stop and restart.
     */
    private boolean flagFirst=false;
    int db=0;
    int frequency=0;
    /**
     * Turns a buffer of 16-bit samples into a loudness and main frequency and reports them.
     * Loudness is 20·log10 of the mean absolute sample, so a mean of 1000 gives 60 and is
     * reported, while a mean of 100 gives 40 and is skipped, since only values above 42 count. The
     * sample array fills an 8192-slot complex array, so buffers must not be longer than 8192.
     */
    private void voiceDataUpdate(short[] shortData,String channel,String sensorid){

        double dbcount=0;
        Complex[] complexs=new Complex[8192];
        for(int i=0;i<shortData.length;i++){
            float val=shortData[i];
            dbcount=dbcount+Math.abs(shortData[i]);
            // Samples are scaled to the range -1..1 before the FFT.
            complexs[i]=new Complex((float)(val/32768.0),0);
        }
        dbcount=dbcount/shortData.length;
        int  db;
        // A silent buffer has mean 0 and log10 would give minus infinity, so it is set to 0; an
        // empty buffer gives 0/0, which is NaN, and also takes this path.
        if(dbcount>0){
            db= (int)(20*(Math.log10(dbcount)));
        }else{
            db=0;
        }
        boolean updateSuccess=false;//控制更新频率
        if(42<db){
            this.db=db;
            updateSuccess=true;
            frequency=getPcmFrequency(complexs);

        }
        if(updateSuccess){
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("channel",channel);
                jsonObject.put("sensorid",sensorid);
                jsonObject.put("amplitude",this.db);
                jsonObject.put("frequency",frequency);
                // All samples are sent as one comma-separated string under data; the last one is
                // appended after the loop so no comma trails.
                StringBuilder builder=new StringBuilder();
                for(int index=0;index<shortData.length-1;index++){
                    builder.append(String.valueOf(shortData[index])+",");
                }
                jsonObject.putOpt("data",builder.append(String.valueOf(shortData[shortData.length-1])).toString());
                ALog.i("flagfirst="+flagFirst);
                // The first report after start goes to UpdateSoundRecordState, later ones to
                // UpdateRecordData.
                if(!flagFirst) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript: UpdateSoundRecordState("+String.valueOf(jsonObject)+")");
                        }
                    });
                    ALog.i("jsonobject="+jsonObject.toString());
                    flagFirst=true;
                }else {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:UpdateRecordData ("+String.valueOf(jsonObject)+")");
                        }
                    });
                    ALog.i("jsonobject="+jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    private int getPcmFrequency(Complex[] data){
        // Finds the strongest FFT bin among the first 4095, after subtracting the last result
        // divided by the length less one, and converts it with index×20000/8192. Bin 410 gives
        // 1000; if no bin exceeds 0.005, index stays -1 and the result truncates to -2.
        FftCaculate fftCaculate=new FftCaculate();
            int frequencyNum=4096;
            float[] result=fftCaculate.fft(data);
            float baseLine=result[result.length-1];
            double average=(baseLine)/(result.length-1);
            float lastMax=-1;
            int index=-1;
            for(int i=0;i<frequencyNum-1;i++){
                result[i]= (float) (result[i]-average);
                if(lastMax<result[i]&&result[i]>0.005){
                    lastMax=result[i];
                    index=i;
                }
            }

            return (int)(index*20000.0/8192.0);//频率转换
    }

    /**
     * 一维数组平滑处理算法
     */
    private float[] smooth(float[] input){
        // Smooths with a five-point moving average in the middle, three-point averages next to the
        // ends, and the end values copied as they are; [1,2,3,4,5] gives [1,2,3,4,5] back, and an
        // empty input returns an empty array.
        float[] output;
        int len=input.length;
        output=new float[len];
        if(len==1){
            output[0]=input[0];
            output[len-1]=input[len-1];
        }
        if(len==2) {
            output[0] = input[0];
            output[len - 1] = input[len - 1];
        }
        if(len==3) {
            output[0] = input[0];
            output[len - 1] = input[len - 1];
            output[1] = (input[0] + input[1] + input[2]) / 3;
        }

        if(len==4) {
            output[0] = input[0];
            output[len - 1] = input[len - 1];
            output[1] = (input[0] + input[1] + input[2]) / 3;
            output[2] = (input[1] + input[2] + input[3]) / 3;
        }

        if(len>=5){
            output[0]=input[0];
            output[1]=(input[0]+input[1]+input[2])/3;
            for(int i=2;i<len-2;i++){
                output[i]=(input[i-2]+input[i-1]+input[i]+input[i+1]+input[i+2])/5;
            }
            output[len-2]=(input[len-3]+input[len-2]+input[len-1])/3;
            output[len-1]=input[len-1];
        }
        return output;
    }


    //是否是平板
    private boolean isTablet(){
        // True only for the extra-large screen size class, the one size bucket above LARGE.
        return (getResources().getConfiguration().screenLayout&
                Configuration.SCREENLAYOUT_SIZE_MASK)>Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private String isPad(){
        // A device with no telephony radio reports pad; any phone type reports phone.
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
            return "pad";
        } else {
            return "phone";
        }
    }

    private void showTeacherPhotoSelect(){
        // The third item has no branch, so choosing it just closes the list.
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        String[] strs={"拍照","从相册选择","取消"};
        builder.setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){

                    photoFromCamera();

                }else if(which==1){
                    photoFromAlbum();

                }
            }
        });
        builder.show();
    }

    private void showStudentPhotoSelect(){
        try {
            // The file goes in the app's private files directory, named from the MAC without
            // colons and getDate; the camera writes into it through the FileProvider URI, and the
            // result returns under PHOTO_CODE_STUDENT.
            String photoName="photo"+mWebSocketManager.getNewMac().replace(":","")+getDate()+".jpg";
            File out=new File(getFilesDir(), photoName);
            if (!out.exists()) {
                out.delete();
            }

            out.createNewFile();
            ALog.i(out.getAbsolutePath()+"create");
            //first create a Uri object
            imageUri=FileProvider.getUriForFile(MainActivity.this,"com.dordavia.skylabpro.fileProvider", out);
            ALog.i("imageUri="+imageUri);
            Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // open camera
            intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent,PHOTO_CODE_STUDENT);
        } catch (IOException e) {
            e.printStackTrace();
        }
      }

    private void photoFromAlbum(){
        // Any image type can be picked; the chosen URI returns under PHOTO_FROM_ALBUM.
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent,PHOTO_FROM_ALBUM);
    }

    private void photoFromCamera(){
        // Same file setup as the student capture, but the result returns under PHOTO_CODE_TEACHER,
        // which decodes at a quarter of the size and uses imgUpload.
        try {
            String photoName="photo"+mWebSocketManager.getNewMac().replace(":","")+getDate()+".jpg";
            File out=new File(getFilesDir(),photoName);
            if(!out.exists()){
                out.delete();
            }
            out.createNewFile();
            ALog.i(out.getAbsolutePath()+"create");
            //first create a Uri object
            imageUri=FileProvider.getUriForFile(MainActivity.this,"com.dordavia.skylabpro.fileProvider", out);
            ALog.i("imageUri="+imageUri);
            Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // open camera
            intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent,PHOTO_CODE_TEACHER);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only CONNECTIVITY_ACTION acts; the Wi-Fi actions it also receives are just logged. When an
     * active network is available, the websocket singleton reconnects.
     */
    public class NetStatusReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            ALog.i("websocketmanager action="+action);
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                ConnectivityManager connectivityManager= (ConnectivityManager) SkylabApplicaiton.appContext.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo= connectivityManager.getActiveNetworkInfo();
                if(networkInfo!=null&&networkInfo.isAvailable()){
                    ALog.i("WebSocketManager 监听到可用网络切换,调用重连方法");
                    WebSocketManager.getInstance().reconnect();
                }

            }
        }
    }

}
