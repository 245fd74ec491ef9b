/*
 * Callback taking a URL; SensorManager only stores it and hands it out.
 */
package com.dordavia.manager;

public interface ExpandRemoteListener {
    void OnRefreshWeb(String url);
}
