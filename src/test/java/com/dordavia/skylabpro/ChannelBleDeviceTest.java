package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.dordavia.manager.SensorManager;
import com.dordavia.sensor.ChannelBleDevice;
import com.dordavia.sensor.SensorInfoChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelBleDeviceTest {

    @Test
    public void recordsSplitAcrossNotificationsAreJoinedOnce() throws Exception {
        List<Integer> values = new ArrayList<>();
        SensorManager.getInstance().registerSensorInfoChangeListener1(new SensorInfoChangeListener() {
            @Override
            public void OnSensorReceiveData(String data) {
                try {
                    values.add(new JSONObject(data).getJSONObject("data").getInt("comvalue"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void OnSensorReceiveInfo(String info) {
            }
        });
        ChannelBleDevice device = new ChannelBleDevice(BluetoothAdapter.getDefaultAdapter(), 0, "C8:FD:19:00:00:01", RuntimeEnvironment.getApplication());
        device.parseData("c0000001c001", 1, 0);
        device.parseData("2345e0000004", 1, 0);
        device.parseData("c0000005", 1, 0);
        assertEquals(Arrays.asList(1, 12345, -4, 5), values);
    }
}
