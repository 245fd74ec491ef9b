/*
 * Gets each full recorded frame of 16-bit samples with its bounds.
 */
package com.dordavia.audio;

public interface RemoteListener {
    void recordOfByte(short[] data, int begin, int end);
}
