/*
 * Checks how a channel-0 ChannelBleDevice turns hex notifications into the values it reports to
 * SensorManager listeners, both when a record is split between two notifications and when one
 * multi-value frame spans two notifications. Each test builds its device through device(), which
 * first registers a listener that collects the "data" object of every reported JSON string into
 * values, so the assertions read what the device handed on, in order.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dordavia.manager.HexUtil;
import com.dordavia.manager.SensorManager;
import com.dordavia.sensor.ChannelBleDevice;
import com.dordavia.sensor.SensorInfoChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelBleDeviceTest {

    /** The values that channel 0 hands on, as "data" objects. */
    private final List<JSONObject> values = new ArrayList<>();

    private ChannelBleDevice device() {
        SensorManager.getInstance().registerSensorInfoChangeListener1(new SensorInfoChangeListener() {
            @Override
            public void OnSensorReceiveData(String data) {
                try {
                    // A report that is not JSON or has no "data" object becomes an AssertionError,
                    // so the test fails instead of silently losing a value.
                    values.add(new JSONObject(data).getJSONObject("data"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void OnSensorReceiveInfo(String info) {
            }
        });
        // The device is built on the default adapter and the Robolectric application, the same
        // adapter SensorTest's shadows act on.
        return new ChannelBleDevice(BluetoothAdapter.getDefaultAdapter(), 0, "C8:FD:19:00:00:01", RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordsSplitAcrossNotificationsAreJoinedOnce() throws Exception {
        ChannelBleDevice device = device();
        // The next record starts at the tail of this notification and ends in the following one;
        // the assertion expects it exactly once, as 12345, between 1 and -4, so it is neither
        // dropped nor counted twice.
        device.parseData("c0000001c001", 1, 0);
        device.parseData("2345e0000004", 1, 0);
        device.parseData("c0000005", 1, 0);
        List<Integer> comvalues = new ArrayList<>();
        for (JSONObject value : values) {
            comvalues.add(value.getInt("comvalue"));
        }
        assertEquals(Arrays.asList(1, 12345, -4, 5), comvalues);
    }

    @Test
    public void aMultiSensorFrameSplitAcrossNotificationsIsKept() throws Exception {
        ChannelBleDevice device = device();
        // Reflection sets the private dataFlag and sensorIDHex fields directly, so the frames
        // below are parsed in that state without any earlier exchange with a sensor.
        ReflectionHelpers.setField(device, "dataFlag", true);
        ReflectionHelpers.setField(device, "sensorIDHex", "0X0046");
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0, 0);
        for (String notification : new String[]{"c0000001c1000002c2000003", "c4000004"}) {
            characteristic.setValue(HexUtil.hexStringToBytes(notification));
            // Notifications go through the GATT callback the device registered, the route a
            // connected sensor's data takes, instead of calling parseData directly.
            shadowOf(device.bluetoothGatt).getGattCallback().onCharacteristicChanged(device.bluetoothGatt, characteristic);
        }
        // Four records in two notifications must give one value: the frame is held until the
        // second notification completes it, and its values land in mulit_1 to mulit_3.
        assertEquals(1, values.size());
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(values.get(0).getInt("mulit_1"), values.get(0).getInt("mulit_2"), values.get(0).getInt("mulit_3")));
    }
}
