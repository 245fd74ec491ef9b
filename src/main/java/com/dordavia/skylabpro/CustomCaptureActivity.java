/*
 * Shows a QR scan screen for pairing the sensors listed as JSON in the "sensorlist" intent extra.
 * That list is shown in a panel beside the scan box. The BLE scan through SensorManager starts
 * once Bluetooth is on and location permission is granted, whether at once, after the enable
 * prompt, or after the permission dialog. Each accepted QR result is registered with
 * SensorManager, and the index it returns becomes that entry's channel. Connection reports from
 * SensorManager's listener are posted to mHandle, which updates the list and finishes the activity
 * once every entry is connected.
 */
package com.dordavia.skylabpro;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.ViewfinderView;
import com.dordavia.manager.SensorManager;
import com.dordavia.sensor.SensorConnectedListener;
import com.dordavia.sensor.SensorNameAdapter;
import com.dordavia.sensor.SensorScanInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCaptureActivity extends CaptureActivity {

    private static final int MAX_FRAME_WIDTH = 1200;
    private static final int MAX_FRAME_HEIGHT = 675;
    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    /**
     * Result code set when the back button closes the screen.
     */
    private static final int SCAN_CODE = 1004;
    /**
     * The scan box's side length and the gap kept around it, used by getLocation to size the list
     * panel.
     */
    private static final int SCAN_BOX_SIZE = 550;
    private static final int SCAN_BOX_BOUNDY = 40;

    /**
     * What codes for mHandle. BLUETOOTH_OPEN is the request code for the system Bluetooth-enable
     * prompt, matched in onActivityResult.
     */
    private static final int MSG_REFRESH_LIST = 1001;
    private static final int MSG_DIALOG_DISMISS = 1002;
    private static final int MSG_FINISH = 1003;
    private static final int BLUETOOTH_OPEN = 1005;
    private static final int MSG_TOAST_SHOW = 1006;

    BluetoothAdapter     mBlueToothAdapter;
    BluetoothManager     mBluetoothManager;

    Handler              mHandle;
    SensorNameAdapter    nameAdapter;
    RelativeLayout       screenBg;
    RelativeLayout       listBgLayout;
    ImageView            backView;
    ListView             listView;
    /**
     * Set to true when a scanned code is registered, and reset to false when a connection report
     * or a dialog timeout is handled.
     */
    boolean              mConnecting = false;
    Dialog               mLoading;
    ArrayList<SensorScanInfo> scanInfos;
    ViewfinderView            viewfinderView;

    public CustomCaptureActivity(){
        scanInfos = new ArrayList<>();
    }
    @Override
    public int getLayoutId() {
        return R.layout.custom_capture_laout;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideStatusNavigtor();

        // 自定义配置
        getCaptureHelper()
                .playBeep(true)
                .vibrate(false)
                 .decodeFormats(DecodeFormatManager.QR_CODE_FORMATS)
                .continuousScan(false)
                .supportAutoZoom(false)
                .autoRestartPreviewAndDecode(false);

        Intent intent = getIntent();
        if ( intent == null ){
            ALog.i("传感器列表为空");
            Toast.makeText(this,getString(R.string.sensor_list_empty),Toast.LENGTH_SHORT).show();
            finish();
        }else{
            ALog.i("intent no null");
        }
        // The JSON array that initScanList parses into scanInfos.
        String sensorlist = intent.getStringExtra("sensorlist");
        ALog.i("sensorlist="+sensorlist);
        initScanList(sensorlist);
        SensorManager.getInstance().destroy();
        mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBlueToothAdapter = mBluetoothManager.getAdapter();
        // With Bluetooth on, scanning starts here only if location permission is already granted;
        // otherwise onRequestPermissionsResult starts it. With Bluetooth off, the system enable
        // prompt is shown and onActivityResult starts the scan if it is accepted.
        if ( mBlueToothAdapter != null && mBlueToothAdapter.isEnabled()){
            boolean permissiion = myRequetPermission();
            if ( permissiion == true ) {
                ALog.i("start ble scan");
                SensorManager.getInstance().initBle();
                SensorManager.getInstance().startBleScan();
            }
        }else{
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableBtIntent,BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        }
        SensorManager.getInstance().registerSensorConnectedListener(listener);
        initView();

        // A no-argument Handler created in onCreate is bound to the main looper, so list, dialog
        // and toast changes all run on the UI thread.
        mHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    //刷新列表
                    case MSG_REFRESH_LIST:
                        String info = (String) msg.obj;
                        // updateScanList changes the connected flags in scanInfos, and
                        // notifyDataSetChanged then redraws them from that same list.
                        updateScanList(info);
                        nameAdapter.notifyDataSetChanged();
                        WeiboDialogUtils.closeDialog(mLoading);
                        // Drops any pending dialog-timeout message, so it cannot reset state after
                        // this report has been handled.
                        mHandle.removeMessages(MSG_DIALOG_DISMISS);
                        mConnecting = false;
                        boolean allconnected = true;
                        // An empty scanInfos leaves allconnected true and finishes the screen,
                        // though updateScanList ignores reports while the list is empty.
                        for ( SensorScanInfo sensorScanInfo : scanInfos ){
                            if ( !sensorScanInfo.connected){
                                allconnected = false;
                                break;
                            }
                        }
                        if ( allconnected == true ){
                            mHandle.obtainMessage(MSG_FINISH).sendToTarget();
                        }
                        break;
                    case MSG_DIALOG_DISMISS:
                        // arg1 carries the channel index for SensorManager to reset.
                        int channel = msg.arg1;
                        WeiboDialogUtils.closeDialog(mLoading);
                        SensorManager.getInstance().setScanNameitem(channel);
                        SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));
                        mConnecting = false;
                        break;
                    case MSG_FINISH:
                        finish();
                        break;
                    case  MSG_TOAST_SHOW:
                        String text = (String) msg.obj;
                        Toast.makeText(CustomCaptureActivity.this,text,Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }


    @Override
    public void onResume(){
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
    /**
     * Counts failed location checks, so the hint toast is shown at most four times: for counts 0
     * through 3.
     */
    int count = 0 ;
    /**
     * True when either the GPS or the network location provider is enabled.
     */
    boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        if ( count++ <= 3 )
        Toast.makeText(context,"请打开控制中心的位置信息或定位服务,等待2s后再次扫码连接传感器",Toast.LENGTH_SHORT).show();
        return false;
    }
    private void initScanList(String listData){
        // finish() only schedules the close, so the rest of onCreate still runs after this return.
        if ( listData == null || "".equals(listData)){
            ALog.i("传感器列表为空");
            Toast.makeText(this,getString(R.string.sensor_list_empty),Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try{
            JSONArray array = new JSONArray(listData);
            for( int i= 0 ; i < array.length() ; i++ ){
                // Each element must have "name", "DataSId", and "DataS", a string holding a JSON
                // object with "enname". A missing key throws, and the catch below closes the
                // screen while keeping any entries already parsed.
                JSONObject object = array.getJSONObject(i);
                SensorScanInfo scanInfo = new SensorScanInfo();
                scanInfo.name = object.getString("name");
                JSONObject datas = new JSONObject(object.getString("DataS"));
                scanInfo.enName = datas.getString("enname");
                scanInfo.id = object.getString("DataSId");
                scanInfos.add(scanInfo);
            }
        }catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(this,getString(R.string.sensor_list_empty),Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    /**
     * Handles one connection report from SensorManager, a JSON object with "sensorid",
     * "sensor_state" and "channelId".
     */
    private void updateScanList(String json){

        ALog.i("info="+json);
        if (scanInfos.size() > 0 ){

            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("sensorid")){

                    for ( SensorScanInfo info : scanInfos ){
                        ALog.i("capture id="+info.id);
                        String sensorId = jsonObject.getString("sensorid");
                        // The match is a case-insensitive substring test. For example, sensorid
                        // "ab12" matches an entry with id "DS-AB12".
                        if ( info.id.toUpperCase().contains(sensorId.toUpperCase())){
                            if ( jsonObject.getString("sensor_state").equals("link") ){
                                // A "link" report marks the entry connected only when the report's
                                // channelId string equals the channel set in onResultCallback;
                                // otherwise the loop goes on to the other entries.
                                if( jsonObject.getString("channelId").equals(info.channel)){
                                    info.connected = true;
                                    return;
                                }
                            }else if( jsonObject.getString("sensor_state").equals("remove")){
                                if ( info.connected == true ){
                                    info.connected = false ;
                                    SensorManager.getInstance().showTip(getString(R.string.device_disconnect));
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when no entry took the report. After the no-match tip, control falls
                    // through to the unconnected path below, which is also where reports without
                    // "sensorid" go.
                    SensorManager.getInstance().showTip(getString(R.string.sensor_no_match));
                }
                ALog.i("传感器 no match");
                // org.json's getInt also accepts a numeric string, so channelId "2" gives 2 here
                // even though the code above reads it with getString.
                int channel = jsonObject.getInt("channelId");
                ALog.i("传感器 num="+channel);
                SensorManager.getInstance().deviceMapRemove(channel);
                SensorManager.getInstance().setScanNameitem(channel);
                SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));

            }catch (JSONException e ){
                e.printStackTrace();
            }

        }
    }
   private SensorConnectedListener listener = new SensorConnectedListener() {
       @Override
       public void OnsensorConnectedChange(String info) {
           if ( info == null || "".equals(info)){ return; }
           ALog.i("传感器 info=" + info);
            // Passes the report to mHandle so the list is updated on the UI thread.
            mHandle.obtainMessage(MSG_REFRESH_LIST,0,0,info).sendToTarget();
       }
    };

    /**
     * Returns true only if fine location is already granted. Otherwise it requests location and
     * BLUETOOTH with request code 1 and returns false, and the result arrives in
     * onRequestPermissionsResult.
     */
    private boolean myRequetPermission(){

        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH},1);
            return false;
        }


        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == BLUETOOTH_OPEN && resultCode == RESULT_OK ){
            ALog.i("蓝牙打开");
            SensorManager.getInstance().initBle();
            SensorManager.getInstance().startBleScan();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1 ){
            for ( int i =0 ; i< permissions.length ; i++ ){
                if ( grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    // startBleScan is called once for each granted entry, so granting both
                    // requested permissions calls it twice. initBle is not called on this path.
                    SensorManager.getInstance().startBleScan();
                }else{
                    Toast.makeText(this,getString(R.string.ble_permission),Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Returns the list panel's top margin and width. For example, a 1920x1080 display with a 120
     * px title gives top (1080-550)/2-120 = 145, and the second value (1920-550)/2-2*40 = 605. The
     * second value, stored as bottom, is used by initView as the width.
     */
    private int[] getLocation(){
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        ALog.i("width="+width+"height="+height);
        RelativeLayout layout = findViewById(R.id.scan_tile_bg);
        // The title bar is measured with UNSPECIFIED specs because this runs from onCreate, before
        // any layout pass has set its height.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        int titleHeight = layout.getMeasuredHeight();
        int top = (height - SCAN_BOX_SIZE ) /2 - titleHeight;
        int bottom = (width - SCAN_BOX_SIZE) /2 - 2 * SCAN_BOX_BOUNDY;
        return new int[]{top,bottom};
    }
    private void initView(){

        int[] location = getLocation();
        listBgLayout = findViewById(R.id.scan_list_bg);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listBgLayout.getLayoutParams();
        params.topMargin = location[0];

        params.rightMargin = SCAN_BOX_BOUNDY;

        // Width plus the right margin of 40 is (width-550)/2-40. That leaves 40 px between the
        // panel and a 550 px box centred on the screen, the layout the formula assumes.
        params.width = location[1];
        listBgLayout.setLayoutParams( params );


        listView = findViewById(R.id.scan_list);
        nameAdapter = new SensorNameAdapter(scanInfos,this);
        listView.setAdapter(nameAdapter);

        backView = findViewById(R.id.scan_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(SCAN_CODE);
                finish();
            }
        });
    }
    /**
     * Makes sure the BLE scan is stopped and restarted only on the first code registered by this
     * activity instance.
     */
    boolean flag = false ;
    @Override
    public boolean onResultCallback(String result) {

        ALog.i("scan result="+result);
        if ( isLocServiceEnable(this) ) {
            // A result longer than 39 characters is cut to the 17 characters at indices 22 to 38.
            // A result of 39 characters or fewer is used as it is.
            if ( result.length() > 39 ){

                result = result.substring(22,39);
            }
            ALog.i("scan mac="+result);
            // addScanName returns -1 when the code is not accepted. The index it returns is used
            // both as a position in scanInfos and, as a string, as the channel that updateScanList
            // compares with channelId.
            int index = SensorManager.getInstance().addScanName(result);
            if ( index != -1 ) {
                if ( flag == false ) {
                    SensorManager.getInstance().stopBleScan();
                    SensorManager.getInstance().startBleScan();
                    flag = true ;
                }
                ALog.i("启动传感器连接");
                mConnecting = true;
                SensorManager.getInstance().showTip("开始连接设备"+result);
                scanInfos.get(index).channel = String.valueOf(index);
            }
        }
        // The preview restarts after one second whatever the outcome, even when location is off,
        // because automatic restart was turned off in onCreate.
        new Handler().postDelayed(new Runnable() {
             @Override
            public void run() {
                getCaptureHelper().restartPreviewAndDecode();
            }
        },1000);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener and stops the scan, so SensorManager's callbacks and scanning
        // end with this screen.
        SensorManager.getInstance().unregisterSensorConnectedListener();
        SensorManager.getInstance().stopBleScan();
        scanInfos.clear();
    }

}
