/*
 * Stand-in for the screen recorder library's RtmpStreamingSender (net.yrom.screenrecorder, not
 * served). The RTMP protocol is not rebuilt: it opens a socket at the URL's host and port
 * (1935 when none), writes the URL as its first line, then each queued packet as its type byte,
 * its size (4 bytes) and its data.
 */
package net.yrom.screenrecorder.task;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.tools.LogTools;

public class RtmpStreamingSender implements Runnable {

    private final LinkedBlockingQueue<RESFlvData> queue = new LinkedBlockingQueue<>(500);
    private volatile String url;
    private volatile boolean stopped;
    private volatile boolean quit;

    public void sendStart(String url) {
        this.url = url;
    }

    public void sendFood(RESFlvData data, int type) {
        if (!stopped && !queue.offer(data)) {
            LogTools.d("rtmp queue full, packet dropped");
        }
    }

    public void sendStop() {
        stopped = true;
    }

    public void quit() {
        quit = true;
    }

    @Override
    public void run() {
        URI uri = URI.create(url);
        int port = uri.getPort() == -1 ? 1935 : uri.getPort();
        try (Socket socket = new Socket(uri.getHost(), port);
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.write((url + "\n").getBytes(StandardCharsets.UTF_8));
            while (!quit && !(stopped && queue.isEmpty())) {
                RESFlvData data = queue.poll(100, TimeUnit.MILLISECONDS);
                if (data != null) {
                    out.writeByte(data.flvTagType);
                    out.writeInt(data.size);
                    out.write(data.byteBuffer, 0, data.size);
                }
            }
            out.flush();
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            LogTools.d("rtmp " + url + ": " + e);
        }
    }
}
