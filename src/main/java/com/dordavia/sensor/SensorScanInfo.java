/*
 * Mutable record of a sensor's two names, id, channel and connected flag, false initially.
 */
package com.dordavia.sensor;

public class SensorScanInfo {
    public String name;
    public String enName;
    public String id;
    public String channel;
    public boolean connected = false;
}
