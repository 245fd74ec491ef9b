/*
 * Stand-in for the screen recorder library's RESFlvData (net.yrom.screenrecorder, not served):
 * one media packet. The encoder is not rebuilt: packets carry raw frames and PCM.
 */
package net.yrom.screenrecorder.rtmp;

public class RESFlvData {
    public static final int FLV_RTMP_PACKET_TYPE_VIDEO = 9;
    public static final int FLV_RTMP_PACKET_TYPE_AUDIO = 8;

    public byte[] byteBuffer;
    public int size;
    public long dts;
    public int flvTagType;

    public RESFlvData(byte[] byteBuffer, int size, int flvTagType) {
        this.byteBuffer = byteBuffer;
        this.size = size;
        this.flvTagType = flvTagType;
        this.dts = System.currentTimeMillis();
    }
}
