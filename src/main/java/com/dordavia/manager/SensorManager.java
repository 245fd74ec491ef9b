/*
 * Singleton that binds up to four channels to sensor MACs. addScanName reserves the lowest free
 * slot for a MAC. While a BLE scan runs, a device advertising a reserved MAC gets a
 * ChannelBleDevice stored under that channel in deviceMap, at most one per channel. Per-channel
 * listeners live in listenerMap under keys 0 to 3. scanNames is guarded by its own lock and the
 * maps are concurrent, because scan callbacks and app code run on different threads. destroy
 * disconnects every device and frees all slots.
 */
package com.dordavia.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dordavia.sensor.ChannelBleDevice;
import com.dordavia.sensor.SensorConnectedListener;
import com.dordavia.sensor.SensorInfoChangeListener;
import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.SkylabApplicaiton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 传感器管理: 4 个通道, 扫码得到的 MAC 占一个通道, BLE 扫描到该 MAC 后在该通道连接
 */
public class SensorManager {

    private static final int CHANNEL_COUNT = 4;
    private static SensorManager instance;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBleScanner;
    /**
     * Index is the channel; null marks a free slot.
     */
    private final String[] scanNames = new String[CHANNEL_COUNT];
    /**
     * Keyed by channel 0 to 3; only the scan callback adds entries.
     */
    private final Map<Integer, ChannelBleDevice> deviceMap = new ConcurrentHashMap<>();
    private final Map<Integer, SensorInfoChangeListener> listenerMap = new ConcurrentHashMap<>();
    private SensorConnectedListener sensorConnectedListener;
    private ExpandRemoteListener expandRemoteListener;
    /**
     * Never drops below zero; destroy resets it.
     */
    private int sensorCnt = 0;

    public static synchronized SensorManager getInstance() {
        if (instance == null) {
            instance = new SensorManager();
        }
        return instance;
    }

    public void initBle() {
        BluetoothManager bluetoothManager = (BluetoothManager) SkylabApplicaiton.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no adapter the scanner stays null, and the scan methods do nothing.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public void startBleScan() {
        if (mBleScanner == null) {
            // The scanner may be missing when Bluetooth was off at the last init, so each start
            // tries again.
            initBle();
        }
        if (mBleScanner != null) {
            ALog.i("start ble scan");
            // The same callback object is passed to stopScan, which lets stopBleScan stop this
            // scan.
            mBleScanner.startScan(scanCallback);
        }
    }

    public void stopBleScan() {
        if (mBleScanner != null) {
            mBleScanner.stopScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            synchronized (scanNames) {
                for (int i = 0; i < CHANNEL_COUNT; i++) {
                    // Matching ignores case, and an empty slot never matches. The containsKey
                    // check stops repeated scan reports from creating a second device for a
                    // channel. A MAC reserved on channels 0 and 2 gets a device on both.
                    if (address.equalsIgnoreCase(scanNames[i]) && !deviceMap.containsKey(i)) {
                        ALog.i("scan found " + address + " channel " + i);
                        deviceMap.put(i, new ChannelBleDevice(mBluetoothAdapter, i, address, SkylabApplicaiton.appContext));
                    }
                }
            }
        }
    };

    /**
     * @return the channel that the MAC takes, or -1 when every channel is taken
     */
    public int addScanName(String mac) {
        synchronized (scanNames) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                // Takes the lowest free slot: with slots 0 and 1 taken this returns 2, and with
                // all four taken it returns -1. The same MAC added twice takes two slots.
                if (scanNames[i] == null) {
                    scanNames[i] = mac;
                    return i;
                }
            }
        }
        return -1;
    }

    public void setScanNameitem(int channel) {
        synchronized (scanNames) {
            // Frees only the slot; a device already in deviceMap stays until deviceMapRemove. A
            // channel outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            scanNames[channel] = null;
        }
    }

    public void destroy() {
        for (ChannelBleDevice device : deviceMap.values()) {
            if (device.bluetoothGatt != null) {
                // Each GATT connection is disconnected and then closed.
                device.bluetoothGatt.disconnect();
                device.bluetoothGatt.close();
            }
        }
        deviceMap.clear();
        // With all slots freed, the next addScanName starts again at channel 0.
        synchronized (scanNames) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                scanNames[i] = null;
            }
        }
        sensorCnt = 0;
    }

    public Map<Integer, ChannelBleDevice> getDeviceMap() {
        // Returns the live map, not a copy; WebSocketManager iterates it to report sensors.
        return deviceMap;
    }

    public void deviceMapRemove(Integer channel) {
        // If the channel's slot still holds its MAC, a later scan result can create a new device
        // there.
        deviceMap.remove(channel);
    }

    public void sensorCntInc() {
        sensorCnt++;
    }

    public void sensorCntdec() {
        if (sensorCnt > 0) {
            sensorCnt--;
        }
    }

    public Map<Integer, SensorInfoChangeListener> getListenerMap() {
        return listenerMap;
    }

    /**
     * Listener number n is stored under key n - 1, replacing any earlier one.
     */
    public void registerSensorInfoChangeListener1(SensorInfoChangeListener listener) {
        listenerMap.put(0, listener);
    }

    public void registerSensorInfoChangeListener2(SensorInfoChangeListener listener) {
        listenerMap.put(1, listener);
    }

    public void registerSensorInfoChangeListener3(SensorInfoChangeListener listener) {
        listenerMap.put(2, listener);
    }

    public void registerSensorInfoChangeListener4(SensorInfoChangeListener listener) {
        listenerMap.put(3, listener);
    }

    public void unregisterSensorInfoChangeListener1() {
        listenerMap.remove(0);
    }

    public void unregisterSensorInfoChangeListener2() {
        listenerMap.remove(1);
    }

    public void unregisterSensorInfoChangeListener3() {
        listenerMap.remove(2);
    }

    public void unregisterSensorInfoChangeListener4() {
        listenerMap.remove(3);
    }

    public void registerSensorConnectedListener(SensorConnectedListener listener) {
        sensorConnectedListener = listener;
    }

    public void unregisterSensorConnectedListener() {
        sensorConnectedListener = null;
    }

    public void senConnectChanged(String info) {
        // Read once so a concurrent unregister cannot null it between the check and the call.
        SensorConnectedListener listener = sensorConnectedListener;
        if (listener != null) {
            listener.OnsensorConnectedChange(info);
        }
    }

    public void showTip(String tip) {
        // Toasts must be shown on the main thread, so posting lets callers on any thread use this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SkylabApplicaiton.appContext, tip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setExpandListener(ExpandRemoteListener listener) {
        expandRemoteListener = listener;
    }

    public ExpandRemoteListener getExpandRemoteListener() {
        return expandRemoteListener;
    }
}
