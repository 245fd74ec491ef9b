/*
 * Stand-in for the classroom server, which is not this project's: the uploads under /Api/...,
 * the files it keeps at /files/<name>, the WebSocket at /ws (over OkHttp's MockWebServer) on
 * 127.0.0.1 at the port of the setting classroom.port (0, the default: any free port), and a
 * socket on 127.0.0.1:1935, where the app's RTMP URLs point, that counts what arrives: the
 * packets of RtmpStreamingSender's stand-in (a type byte, a 4-byte size, the data).
 * Used by the start (AppStart) and the tests.
 */
package classroom;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ClassroomServer extends Dispatcher {

    private static final int VIDEO = 9;
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private final MockWebServer http = new MockWebServer();
    private ServerSocket rtmp;
    private final AtomicInteger fileCount = new AtomicInteger();
    private volatile WebSocket webSocket;

    /** Kept uploads by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The form fields of each upload, in order. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    /** The bodies posted to /Api/GroupRead/Upload. */
    public final List<String> groupRecords = new CopyOnWriteArrayList<>();
    /** What the app sent over the WebSocket. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The first line of each RTMP connection: its URL. */
    public final List<String> rtmpStreams = new CopyOnWriteArrayList<>();
    public final AtomicLong rtmpBytes = new AtomicLong();
    /** The data of the video packets (type byte 9) among them. */
    public final AtomicLong rtmpVideoBytes = new AtomicLong();
    public final AtomicInteger webSocketConnections = new AtomicInteger();

    public void start() throws IOException {
        http.setDispatcher(this);
        http.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("classroom.port", 0));
        rtmp = new ServerSocket();
        rtmp.setReuseAddress(true);
        rtmp.bind(new InetSocketAddress("127.0.0.1", 1935));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = rtmp.accept();
                    new Thread(() -> countStream(socket)).start();
                }
            } catch (IOException closed) {
                // server stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        rtmp.close();
        http.shutdown();
    }

    /** The "host:port" that the app's server address setting takes. */
    public String address() {
        return "127.0.0.1:" + http.getPort();
    }

    /** Sends a text to the app over the WebSocket. */
    public void send(String text) {
        webSocket.send(text);
    }

    /** Drops the app's WebSocket connection. */
    public void dropWebSocket() {
        webSocket.close(1001, "dropped");
    }

    public boolean webSocketOpen() {
        return webSocket != null;
    }

    private void countStream(Socket socket) {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.write(c);
            }
            rtmpStreams.add(line.toString(StandardCharsets.UTF_8));
            DataInputStream packets = new DataInputStream(in);
            while (true) {
                int type = packets.readByte();
                byte[] data = new byte[packets.readInt()];
                packets.readFully(data);
                rtmpBytes.addAndGet(5 + data.length);
                if (type == VIDEO) {
                    rtmpVideoBytes.addAndGet(data.length);
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/ws")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    webSocket = socket;
                    webSocketConnections.incrementAndGet();
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    received.add(text);
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(1000, null);
                }
            });
        }
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            return new MockResponse().setBody(new Buffer().write(files.get(path.substring(7))));
        }
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(404);
        }
        if (path.startsWith("/Api/GroupRead/Upload")) {
            groupRecords.add(request.getBody().readUtf8());
            return new MockResponse().setBody("success");
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, String> urls = new HashMap<>();
        readForm(request, fields, urls);
        uploads.add(fields);
        String action = path.substring(path.lastIndexOf('/') + 1);
        switch (action) {
            case "UploadPic":
            case "UploadPicWithThumbnail":
                return new MockResponse().setBody(urls.getOrDefault("file", ""));
            case "UploadVideoWithThumbnail":
                return new MockResponse().setBody(new org.json.JSONObject(Map.of(
                        "Theid", String.valueOf(fileCount.get()),
                        "VideoWebUrl", urls.getOrDefault("file", ""),
                        "thumbWebUrl", urls.getOrDefault("thumb", ""),
                        "teachingRecordId", fields.getOrDefault("teachingRecordid", ""),
                        "groupId", fields.getOrDefault("groupid", ""))).toString());
            case "UploadAudio":
                return new MockResponse().setBody(new org.json.JSONObject(Map.of("AudioWebUrl", urls.getOrDefault("file", ""))).toString());
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** Reads a multipart form: plain fields into fields, kept files' URLs into urls, by part name. */
    private void readForm(RecordedRequest request, Map<String, String> fields, Map<String, String> urls) {
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(part);
            if (head < 0 || !m.find() || m.start() > head) {
                continue;
            }
            byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (m.group(3) == null) {
                fields.put(m.group(1), new String(data, StandardCharsets.UTF_8));
            } else {
                String name = fileCount.incrementAndGet() + "-" + m.group(3);
                files.put(name, data);
                urls.put(m.group(1), "http://" + address() + "/files/" + name);
            }
        }
    }
}
