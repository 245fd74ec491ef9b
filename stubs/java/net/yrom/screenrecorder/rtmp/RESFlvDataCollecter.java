/*
 * Stand-in for the screen recorder library's RESFlvDataCollecter (net.yrom.screenrecorder, not
 * served): takes the packets that the recorders make.
 */
package net.yrom.screenrecorder.rtmp;

public interface RESFlvDataCollecter {
    void collect(RESFlvData flvData, int type);
}
