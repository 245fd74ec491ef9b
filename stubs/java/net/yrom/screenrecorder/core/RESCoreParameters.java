/*
 * Stand-in for the screen recorder library's RESCoreParameters (net.yrom.screenrecorder, not
 * served): the audio settings that RESAudioClient records with.
 */
package net.yrom.screenrecorder.core;

public class RESCoreParameters {
    public int audioSampleRate = 44100;
    public int audioBufferSize = 2048;
}
