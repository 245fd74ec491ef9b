/*
 * Manages one Bluetooth LE sensor on a numbered channel. The constructor opens a GATT connection
 * by MAC address, and the callback object then discovers the ffe0 service, turns on notifications
 * and sends the "cc" command. Incoming notifications become lowercase hex text and are handled in
 * two phases. While dataFlag is false, packets are buffered until a header starting at "aa" gives
 * the sensor id, precision and gear; then "bb" is sent and dataFlag is set. While it is true,
 * packets are buffered in sb and decoded into single or three-value readings. State changes and
 * readings go as JSON to the listener registered for this channel in SensorManager, and connection
 * changes also go to senConnectChanged.
 */
package com.dordavia.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dordavia.manager.HexUtil;
import com.dordavia.manager.SensorManager;
import com.dordavia.skylabpro.ALog;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelBleDevice {
    public int channelNum;
    /**
     * True once getRemoteDevice returned a device and connectGatt was called; it does not mean the
     * link is up, which is only known later in onConnectionStateChange.
     */
    public boolean success=false;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public BluetoothGattService bluetoothGattService;
    public UUID notify_UUID_chara, write_UUID_chara, notify_UUID_service;
    public UUID write_UUID_service;
    public String mac;
    /**
     * Switches notification handling from the header phase (false) to the data phase (true); set
     * after a header is parsed, and cleared by the stop markers and by every teardown.
     */
    boolean dataFlag=false;
    /**
     * Set when the connection count was raised, so teardown lowers the count only for a device
     * that was counted.
     */
    boolean cntFlag=false;
    /**
     * Built from header bytes 2 and 3 as "0X" plus their hex; events sent before a header is
     * parsed carry the initial value.
     */
    String sensorIDHex="";
    /**
     * Taken from header byte 7 as a signed byte, so 0x80 to 0xff are stored as -128 to -1; sent as
     * gear_id in every event.
     */
    int currentGear=0;
    /**
     * High nibble of header byte 4, so always 0 to 15.
     */
    int precision=0;
    /**
     * Header-phase buffer of hex text; emptied after a header is read and whenever the data phase
     * ends.
     */
    StringBuffer data_string=new StringBuffer();
    String mutiDataString=null;
    /**
     * Data-phase buffer; keeps text across packets until a complete record or frame is found.
     */
    StringBuffer sb=new StringBuffer();

    /**
     * Only starts the connection; all later work happens in mGattCallback. On API 23 and above the
     * LE transport is requested explicitly.
     */
    public ChannelBleDevice(BluetoothAdapter mBluetoothAdapter,int channel,String mac,Context mContext){

        channelNum=channel;
        ALog.i("添加传感器"+channelNum);
        this.bluetoothDevice=mBluetoothAdapter.getRemoteDevice(mac);
        ALog.i("bluetooth device="+bluetoothDevice);
        this.mac=mac;
        if(bluetoothDevice!=null){
            if(Build.VERSION.SDK_INT>=23) {
                if(bluetoothGatt==null) {
                    bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }else{
                if(bluetoothGatt==null) {
                    bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            }
             success=true;
        }else {
            ALog.i("onItemClick: 没有该设备1");
            success=false;
        }
    }


    private BluetoothGattCallback mGattCallback=new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ALog.i("status="+status+"newState="+newState);
            // Only GATT_SUCCESS can bring the link up. GATT_FAILURE, status 8 and every other
            // status lead to teardown whatever newState is. A successful callback with a state
            // other than connected or disconnected changes nothing.
            if(status==BluetoothGatt.GATT_SUCCESS) {
                // The sensor count goes up here and back down on every teardown path below,
                // once this device has been counted.
                if (newState == BluetoothProfile.STATE_CONNECTED) {//连接成功
                    // discoverServices is asynchronous; its result arrives in
                    // onServicesDiscovered, which sets up notifications.
                    gatt.discoverServices();
                    ALog.i("devices"+channelNum+"connected!");
                    SensorManager.getInstance().sensorCntInc();
                    cntFlag=true;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//断开连接
                    ALog.i("devices"+channelNum+"unconnected!");
                    dataFlag=false;
                    // Every teardown path closes the GATT before clearing the fields. It then
                    // removes the channel from the manager, decreases the count if it was raised,
                    // frees the scan slot, and sends a "remove" event.
                    gatt.disconnect();
                    gatt.close();
                    bluetoothDevice=null;
                    bluetoothGatt=null;
                    bluetoothGattService=null;
                    SensorManager.getInstance().deviceMapRemove(channelNum);
                    if(cntFlag) SensorManager.getInstance().sensorCntdec();
                    SensorManager.getInstance().setScanNameitem(channelNum);
                    JSONObject data_js=new JSONObject();
                    try {
                        data_js.put("channelId",channelNum);
                        data_js.put("sensorid",sensorIDHex);
                        data_js.put("sensor_state","remove");
                        data_js.put("gear_id",currentGear);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(data_js.toString()!=null) {
                        SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);
                        listener.OnSensorReceiveInfo(data_js.toString());
                    }
                    SensorManager.getInstance().senConnectChanged(data_js.toString());
                }
            }else if(status==BluetoothGatt.GATT_FAILURE){//连接失败
                ALog.i("devices"+channelNum+" connected  fail!");
                dataFlag=false;
                gatt.disconnect();
                gatt.close();
                bluetoothDevice=null;
                bluetoothGatt=null;
                bluetoothGattService=null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                if(cntFlag) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                JSONObject data_js=new JSONObject();
                try {
                    data_js.put("channelId",channelNum);
                    data_js.put("sensorid",sensorIDHex);
                    data_js.put("sensor_state","remove");
                    data_js.put("gear_id",currentGear);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(data_js.toString()!=null) {
                    SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);
                    listener.OnSensorReceiveInfo(data_js.toString());
                }
                SensorManager.getInstance().senConnectChanged(data_js.toString());
            }else if(status==8){
                gatt.disconnect();
                gatt.close();
                dataFlag=false;
                bluetoothDevice=null;
                bluetoothGatt=null;
                bluetoothGattService=null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                if(cntFlag) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices"+channelNum+"connect device failed 8");
                JSONObject data_js=new JSONObject();
                try {
                    data_js.put("channelId",channelNum);
                    data_js.put("sensorid",sensorIDHex);
                    data_js.put("sensor_state","remove");
                    data_js.put("gear_id",currentGear);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(data_js.toString()!=null) {
                    SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);
                    listener.OnSensorReceiveInfo(data_js.toString());
                }
                SensorManager.getInstance().senConnectChanged(data_js.toString());
            }else{
                gatt.disconnect();
                gatt.close();
                dataFlag=false;
                bluetoothDevice=null;
                bluetoothGatt=null;
                bluetoothGattService=null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                if(cntFlag) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices"+channelNum+"connect device failed 8");
                JSONObject data_js=new JSONObject();
                try {
                    data_js.put("channelId",channelNum);
                    data_js.put("sensorid",sensorIDHex);
                    data_js.put("sensor_state","remove");
                    data_js.put("gear_id",currentGear);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(data_js.toString()!=null) {
                    SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);
                    listener.OnSensorReceiveInfo(data_js.toString());
                }
                SensorManager.getInstance().senConnectChanged(data_js.toString());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.i("devices onServicesDiscovered:status:"+status);
                initServiceAndChara(); //这里进行特征的获取
                // Without the ffe0 service no notification setup happens and no command is ever
                // sent, because writeData also returns while the service is null.
                if (bluetoothGattService == null) {
                    return;
                }
                // Notifications are turned on locally and in the device's client configuration
                // descriptor; "cc" is sent once that write is done, so the device's reply can be
                // received.
                BluetoothGattCharacteristic notifyChara=bluetoothGattService.getCharacteristic(notify_UUID_chara);
                bluetoothGatt.setCharacteristicNotification(notifyChara,true);
                BluetoothGattDescriptor descriptor=notifyChara.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            } else {
                ALog.i("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ALog.i("descriptor write status="+status);
            // "cc" is sent whatever the status, so the handshake starts even if the descriptor
            // write did not succeed.
            writeData("cc");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Only logs; this class never calls readCharacteristic.
            ALog.i("read status ="+status+"read data ="+bytes2hex(characteristic.getValue()));//读出数据
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is resent with the characteristic's current value; each further
            // failure callback resends again, with no retry limit.
            if(status==BluetoothGatt.GATT_FAILURE){
                ALog.i("write again");
                gatt.writeCharacteristic(characteristic);
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //接收数据
            super.onCharacteristicChanged(gatt, characteristic);
            // Lowercase hex of the packet, so the marker searches below match only lowercase text.
            String str = ChannelBleDevice.this.bytes2hex(characteristic.getValue());
            ALog.i("data str="+str);
            // A packet holding exactly the single byte 0xdd is ignored in either phase.
            if(str.equals("dd")){
                return;
            }else{
                if(dataFlag==true) {
                    // A stop marker ends the data phase: "cc" is sent, header parsing resumes on
                    // the next packets, and a "dis_link" event is reported; sb keeps its text.
                    if(str.indexOf("ffffffff")!=-1&&dataFlag==true){
                        writeData("cc");
                        dataFlag=false;
                        ALog.i("data_string length="+data_string.length());
                        if(data_string.length()>0) {
                            data_string.delete(0, data_string.length());
                        }
                        JSONObject data_js=new JSONObject();
                        try {
                            data_js.put("channelId",channelNum);
                            data_js.put("sensorid",sensorIDHex);
                            data_js.put("sensor_state","dis_link");
                            data_js.put("gear_id",currentGear);
                            ALog.i("device"+channelNum+" data json="+data_js.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SensorInfoChangeListener listener= SensorManager.getInstance().getListenerMap().get(channelNum);
                        if(data_js.toString()!=null) {
                            listener.OnSensorReceiveInfo(data_js.toString());

                        }
                        SensorManager.getInstance().senConnectChanged(data_js.toString());
                        return;
                    }
                    // An all-zero or all-0xbb run also leaves the data phase and sends "cc", but
                    // reports no event.
                    if(str.indexOf("00000000")!=-1||str.indexOf("bbbbbbbb")!=-1){
                        writeData("cc");
                        dataFlag=false;
                        if(data_string.length()>0) {
                            data_string.delete(0,data_string.length());
                        }
                        ALog.i("data_string"+str);
                    }else{
                        // Packets are appended until the test below finds enough text after a
                        // marker.
                        sb.append(str);
                        String handleStr=sb.toString();
                        ALog.i("data string="+handleStr);
                        // Parsing waits until a "c0" or "e0" marker has at least 20 hex characters
                        // (10 bytes) from its start to the end of sb. For example, a marker at
                        // index 4 needs sb to be at least 24 characters long. sb is then cleared,
                        // so any text after the parsed records is dropped; a multi-sensor frame
                        // that is not complete yet stays in sb.
                        if(handleStr!=null&&(handleStr.indexOf("c0")!=-1&&handleStr.indexOf("c0")<=(handleStr.length()-20))||(handleStr!=null&&handleStr.indexOf("e0")!=-1&&handleStr.indexOf("e0")<=(handleStr.length()-20))) {
                            ALog.i(" string index= "+handleStr.indexOf("c0")+"string length="+handleStr.length());
                            // Sensors with one of the ids in CheckMultiSensor send three-value
                            // frames; all others send single records.
                            if(ChannelBleDevice.this.CheckMultiSensor(sensorIDHex)){
                                // An incomplete frame returns before sb is cleared, so the next
                                // packet is appended to it.
                                if(!parseMutiData(handleStr,1,precision)){
                                    return;
                                }
                            }else {
                                // parseData keeps any unfinished record in its own cutStr field,
                                // so that record survives the clearing of sb below.
                                parseData(handleStr, 1, precision);
                            }
                            sb.delete(0,sb.length());
                        }
                    }

                }else{
                    // Header phase: packets are collected while the buffer is under 300 hex
                    // characters before the packet is added. For example, with 40-character
                    // packets the buffer holds 320 after eight, and the ninth is appended and
                    // parsed.
                    if(data_string.toString().length()<300) {
                        ALog.i("device"+channelNum+" data length="+data_string.toString().length());
                        data_string.append(str);
                    }else{
                        data_string.append(str);
                        String string=data_string.toString();
                        ALog.i("device"+channelNum+" data string3"+string);
                        // The header starts at the first "aa" and is 114 hex characters, 57 bytes,
                        // long.
                        int headerIndex=string.indexOf("aa");
                        // No header found: "cc" is sent again and the buffer is kept, so the next
                        // packet is appended and the search runs over the whole buffer.
                        if(headerIndex==-1){
                            writeData("cc");
                            return;
                        }else{
                            // If the header is not complete yet, nothing is sent and the next
                            // packet tries again.
                            if((headerIndex+114)<=string.length()) {
                                 string = string.substring(headerIndex, headerIndex + 114);
                                ALog.i("device"+channelNum+" data string4=" + string);
                                byte[] deviceDatas = HexUtil.hexStringToBytes(string);
                                byte[] sensorid = new byte[2];
                                // Byte 2 is placed first and byte 3 second, so the id reads in the
                                // order the bytes arrive.
                                sensorid[1] = deviceDatas[3];
                                sensorid[0] = deviceDatas[2];
                                sensorIDHex = "0X" + HexUtil.encodeHexStr(sensorid);
                                ALog.i("sensorID=" + HexUtil.encodeHexStr(sensorid));
                                precision = (deviceDatas[4]&0xf0)>>4;
                                currentGear = deviceDatas[7];
                                data_string.delete(0, data_string.length());
                                // "bb" acknowledges the header and starts the data phase; the
                                // "link" event carries the parsed id and gear.
                                writeData("bb");
                                dataFlag = true;
                                JSONObject data_js = new JSONObject();
                                try {
                                    data_js.put("channelId", channelNum);
                                    data_js.put("sensorid", sensorIDHex);
                                    data_js.put("sensor_state", "link");
                                    data_js.put("gear_id", currentGear);
                                    ALog.i("device" + channelNum + " data json=" + data_js.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);
                                if (data_js.toString() != null) {
                                    listener.OnSensorReceiveInfo(data_js.toString());
                                }
                                SensorManager.getInstance().senConnectChanged(data_js.toString());
                            }
                        }
                    }

                }

            }
        }
    };

    /**
     * Lowercase digits, which the lowercase marker strings in this class depend on.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Two characters per byte, high nibble first; the mask after the shift removes sign bits, so
     * byte 0xc0 (-64) gives "c0". An empty array gives an empty string.
     */
    String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            sb.append(HEX.charAt((aByte >> 4) & 0x0f)).append(HEX.charAt(aByte & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Looks up the fixed ffe0 service and records characteristic UUIDs by property. If several
     * characteristics qualify, the last one in the list wins, and one characteristic can be both
     * the write and the notify target. Without the service, the UUID fields keep their earlier
     * values and bluetoothGattService stays null.
     */
    private void initServiceAndChara(){
        List<BluetoothGattCharacteristic> characteristics;
        bluetoothGattService=bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (bluetoothGattService != null) {
            characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    write_UUID_chara = gattCharacteristic.getUuid();
                    write_UUID_service=bluetoothGattService.getUuid();
                    ALog.i("devices write_chara="+write_UUID_chara+"----"+"write_service="+write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    write_UUID_chara = gattCharacteristic.getUuid();
                    write_UUID_service=bluetoothGattService.getUuid();
                    ALog.i("devices write_chara="+write_UUID_chara+"----"+"write_service="+write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notify_UUID_chara = gattCharacteristic.getUuid();
                    notify_UUID_service=bluetoothGattService.getUuid();
                    ALog.i("devices notify_chara="+notify_UUID_chara+"----"+"notify_service="+notify_UUID_service);
                }
            }
        }
    }

    /**
     * Writes hex text to the fixed ffe1 characteristic, not to write_UUID_chara. Does nothing
     * before services are found or after teardown, because bluetoothGattService is null then.
     */
    private void writeData(String data)
    {
        if(bluetoothGattService==null)return;
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        byte[] value = HexUtil.hexStringToBytes(data);
        if (value.length>20) {
            ALog.e("writeData: length="+value.length);
            byte[] tempData;
            // Payloads over 20 bytes go out in 20-byte pieces, with the count rounded up; for
            // example 45 bytes give tempLength 3 and pieces of 20, 20 and 5 bytes.
            int tempLength = (value.length % 20 != 0)?(value.length/20 + 1):(value.length/20);
            for (int i=0;i<tempLength;i++){
                if (i==tempLength-1){
                    tempData = new byte[value.length-i*20];
                    System.arraycopy(value,i*20,tempData,0,value.length-i*20);
                }else{
                    tempData = new byte[20];
                    System.arraycopy(value,i*20,tempData,0,20);
                }
                bluetoothGattCharacteristic.setValue(tempData);
                bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            }
        }else{
            bluetoothGattCharacteristic.setValue(value);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
    }

    /**
     * Chooses the three-value parser; case is ignored, so "0x006E" matches as well as "0X006e".
     */
    private boolean CheckMultiSensor(String sensorID){
        if(sensorID.equalsIgnoreCase("0X0046")||sensorID.equalsIgnoreCase("0X000d")||sensorID.equalsIgnoreCase("0X0032")||sensorID.equalsIgnoreCase("0X006e")){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Unfinished single record carried from one parseData call to the next; it is put in front of
     * the new text and then emptied.
     */
    String cutStr="";
    /**
     * Decodes each 8-character record: a c0 or e0 marker followed by three BCD bytes holding six
     * decimal digits. For example "c0012345" gives 12345 and "e0000150" gives -150. Each value is
     * sent as comvalue, with the three mulit fields set to 0.
     */
    public void parseData(String data,int length,int precision) {
        ALog.i("data sum="+data);//dataSum=c0030cbb

        if(data.indexOf("c0")!=-1||data.indexOf("e0")!=-1){
            String newStr=cutStr+data;//dataSum=c00d45ca
            cutStr="";
            ALog.i("new str="+newStr);
            // Largest absolute value seen in this call; it is only written to the log.
            int maxvalue=0;
            while (newStr.indexOf("c0")!=-1||newStr.indexOf("e0")!=-1){
                int subindex1=newStr.indexOf("e0");
                int subindex2=newStr.indexOf("c0");
                int subindex;
                int symbol;// 1 is + ;-1 is -
                // the earliest marker wins: e0 starts a negative value, c0 a positive one
                if(subindex1!=-1&&(subindex2==-1||subindex1<subindex2)) {
                    subindex=subindex1;
                    symbol=-1;
                } else {
                    subindex=subindex2;
                    symbol=1;
                }
                // If a marker has fewer than 8 characters left, the whole remaining text,
                // including anything before the marker, goes to cutStr and the method returns.
                if ((subindex+8)>newStr.length()) {
                    ALog.i("maxvalue ="+maxvalue);
                     ALog.i("cutstr="+newStr);
                    cutStr=newStr;
                    return;
                }else {
                    String sub = newStr.substring(subindex, subindex + 8);
                    byte[] subdatas=HexUtil.hexStringToBytes(sub);

                    // Digits come from the nibbles of bytes 1 to 3, most significant first: bytes
                    // 01 23 45 give 0*100000+1*10000+2*1000+3*100+4*10+5.
                    int resultValue=symbol*(getHeight4(subdatas[1])*100000+getLow4(subdatas[1])*10000+getHeight4(subdatas[2])*1000+getLow4(subdatas[2])*100+getHeight4(subdatas[3])*10+getLow4(subdatas[3]));
                    try {
                        JSONObject data_js = new JSONObject();
                        data_js.put("channel", channelNum);
                        data_js.put("sensorid", sensorIDHex);
                        data_js.put("gear_id", currentGear);

                        JSONObject key_js = new JSONObject();
                        key_js.put("comvalue", resultValue);
                        key_js.put("mulit_1", 0);
                        key_js.put("mulit_2", 0);
                        key_js.put("mulit_3", 0);
                        data_js.put("data", key_js);
                        SensorInfoChangeListener listener = SensorManager.getInstance().getListenerMap().get(channelNum);


                        listener.OnSensorReceiveData(data_js.toString());
                        if(resultValue<-32){
                            Log.i("Msum=",data);
                            Log.i("Msum=",String.valueOf(resultValue));
                            Log.i("Msum=",data_js.toString());
                        }
                        ALog.i("device "+channelNum+" data= "+data_js.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(maxvalue<Math.abs(resultValue)) {
                        maxvalue=Math.abs(resultValue);
                    }
                    // The scan goes on after this record, so one call can report several values.
                    newStr=newStr.substring(subindex+8);
                    ALog.i("index="+subindex+" ble string="+newStr+"  length="+newStr.length());
                }
                ALog.i("index="+subindex+" ble string="+newStr+"  length="+newStr.length());
                ALog.i("maxValue="+maxvalue);
            }

        }
    }

    /**
     * A multi-sensor frame runs from the first "c0" (or "e0") to the end of the 8-character record
     * that begins at a following "c4" (or "e4"). It must span at least 24 hex characters, so three
     * records are present.
     * @return false when the frame is not complete yet
     */
    public boolean parseMutiData(String data,int length,int precision) {
        // "c0" is preferred: "e0" is searched only when no "c0" appears anywhere in the text.
        int cmndIndex=data.indexOf("c0");
        if(cmndIndex==-1){
            cmndIndex=data.indexOf("e0");
        }
        ALog.i("device "+channelNum+"  c0/e0 index="+cmndIndex);
        if (cmndIndex==-1){
            return false;
        }
        // The end record is searched from the start record onward, "c4" first, and "e4" only when
        // no "c4" follows.
        int cmndIndex1=data.indexOf("c4",cmndIndex);
        if(cmndIndex1==-1){
            cmndIndex1=data.indexOf("e4",cmndIndex);
        }
        ALog.i("device "+channelNum+"  c4/e4 index="+cmndIndex1);
        if (cmndIndex1==-1||cmndIndex1+8>data.length()||(cmndIndex1+8-cmndIndex)<24){
            return false;
        }

        String dataSum=data.substring(cmndIndex,cmndIndex1+8);

        // Only the first three records are decoded. Each one's sign comes from its marker: c0, c1
        // and c2 mean positive and any other marker means negative. For example
        // "c0000100c1000200e2000300..." gives 100, 200 and -300.
        String subString1=dataSum.substring(0,8);
        ALog.i("device "+channelNum+"  sensor data="+subString1);//c10001ac
        byte[] subdatas1=HexUtil.hexStringToBytes(subString1);
        int symbol = 1;// 1 is + ;-1 is -
        if(subString1.substring(0,2).equalsIgnoreCase("c0")){
            symbol=1;
        }else {
            symbol=-1;
        }
        int resultValue1=symbol*(getHeight4(subdatas1[1])*100000+getLow4(subdatas1[1])*10000+getHeight4(subdatas1[2])*1000+getLow4(subdatas1[2])*100+getHeight4(subdatas1[3])*10+getLow4(subdatas1[3]));
        ALog.i("data subString1"+resultValue1+","+symbol);


        String subString2=dataSum.substring(8,16);
        ALog.i("device "+channelNum+"  sensor data="+subString2);
        byte[] subdatas2=HexUtil.hexStringToBytes(subString2);
        symbol = 1;// 1 is + ;-1 is -
        if(subString2.substring(0,2).equalsIgnoreCase("c1")){
            symbol=1;
        }else {
            symbol=-1;
        }
        int resultValue2=symbol*(getHeight4(subdatas2[1])*100000+getLow4(subdatas2[1])*10000+getHeight4(subdatas2[2])*1000+getLow4(subdatas2[2])*100+getHeight4(subdatas2[3])*10+getLow4(subdatas2[3]));
        ALog.i("data subString2"+resultValue2);

        String subString3=dataSum.substring(16,24);
        ALog.i("device "+channelNum+"  sensor data="+subString3);
        byte[] subdatas3=HexUtil.hexStringToBytes(subString3);
        symbol = 1;// 1 is + ;-1 is -
        if(subString3.substring(0,2).equalsIgnoreCase("c2")){
            symbol=1;
        }else {
            symbol=-1;
        }
        int resultValue3=symbol*(getHeight4(subdatas3[1])*100000+getLow4(subdatas3[1])*10000+getHeight4(subdatas3[2])*1000+getLow4(subdatas3[2])*100+getHeight4(subdatas3[3])*10+getLow4(subdatas3[3]));
        ALog.i("data subString3"+resultValue3);

        // A frame is reported as one event, with comvalue 0 and the three values in mulit_1 to
        // mulit_3.
        try {
            JSONObject data_js = new JSONObject();
            data_js.put("channel", channelNum);
            data_js.put("sensorid", sensorIDHex);
            data_js.put("gear_id", currentGear);

            JSONObject key_js = new JSONObject();
            key_js.put("comvalue",0);
            key_js.put("mulit_1", resultValue1);
            key_js.put("mulit_2", resultValue2);
            key_js.put("mulit_3", resultValue3);
            data_js.put("data", key_js);
            SensorInfoChangeListener listener= SensorManager.getInstance().getListenerMap().get(channelNum);
            listener.OnSensorReceiveData(data_js.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true lets the caller clear sb.
        return true;
    }

    /**
     * Integer form of the id check; it matches 0x0046, 0x000d and 0x0032.
     */
    private boolean CheckMultiSensor(int sensorID) {
        if(sensorID==(0x0046)||sensorID==(0X000d)||sensorID==(0X0032)){
            return true;
        }else{
            return false;
        }
    }


    /**
     * High nibble of a byte, 0 to 15; masking before the shift keeps the sign of a negative byte
     * out, so (byte)0xc3 gives 12.
     */
    public int getHeight4(byte data) {
        return (data & 0xf0) >> 4;
    }

    /**
     * Low nibble, 0 to 15; 0xc3 gives 3.
     */
    public int getLow4(byte data) {
        return data & 0x0f;
    }
}
