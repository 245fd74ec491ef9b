/*
 * Per-channel callback for sensor data and info text, stored in SensorManager's listener map.
 */
package com.dordavia.sensor;

public interface SensorInfoChangeListener {
    void OnSensorReceiveData(String data);

    void OnSensorReceiveInfo(String info);
}
