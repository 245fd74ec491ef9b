/*
 * Gets the info text that SensorManager.senConnectChanged passes on.
 */
package com.dordavia.sensor;

public interface SensorConnectedListener {
    void OnsensorConnectedChange(String info);
}
