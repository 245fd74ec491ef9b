/*
 * Checks the bridge calls that save classroom activity content. Each must reach the server as a
 * group record, and the save calls must also leave a numbered JSON file in app files. The
 * screenshot test first checks the upload and the page callback. It then points the saved address
 * at a second MockWebServer that answers fail, and checks the failure toast.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordavia.manager.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;

public class ActivitySavesTest extends AppTestBase {

    /**
     * Shared identity fields; the tests look for its teachingRecordId and groupId in what the
     * server records.
     */
    private static final String USERINFO = "{\"activeIndex\":1616741017380,\"createTime\":\"2026-12-01\",\"fileSize\":12,"
            + "\"groupId\":\"g1\",\"teachingRecordId\":\"t1\",\"uploadTime\":\"2026-12-01\"}";

    @Test
    public void screenshotIsUploadedAndShownOrItsFailureToasted() throws Exception {
        startApp();
        page.webStartScreenShot("{\"teachingRecordId\":\"t1\",\"groupId\":\"g1\"}");
        String shown = awaitPage("UploadScreenShort");
        // The page receives the image as a base64 JPEG data URL, with its slash escaped as \/.
        assertTrue(shown.startsWith("javascript:UploadScreenShort({\"img\":\"data:image\\/jpeg;base64,"));
        // The record is a URL-encoded form body; decoding it lets the info parameter be matched as
        // plain JSON.
        String form = URLDecoder.decode(server.groupRecords.get(0), StandardCharsets.UTF_8.name());
        assertTrue(form.contains("info={\"teachingRecordId\":\"t1\",\"groupId\":\"g1\"}"));

        MockWebServer failing = new MockWebServer();
        failing.enqueue(new MockResponse().setBody("fail"));
        // Port 0 lets the system pick a free port.
        failing.start(InetAddress.getByName("127.0.0.1"), 0);
        // The app reads its server address from generalInfo.json, so the next call goes to the
        // failing server.
        FileUtils.jsonWriteFile(new JSONObject().put("iPSet", "127.0.0.1:" + failing.getPort()), "generalInfo.json", app);
        page.webStartScreenShot("{\"teachingRecordId\":\"t1\"}");
        await(() -> toasts().contains("截屏失败"));
        failing.shutdown();
    }

    /** Waits for the group record that holds the text, and returns it as JSON. */
    private JSONObject groupRecord(String text) throws Exception {
        await(() -> server.groupRecords.stream().anyMatch(r -> r.contains(text)));
        // Parses the first matching record; await has already ensured that one exists.
        return new JSONObject(server.groupRecords.stream().filter(r -> r.contains(text)).findFirst().get());
    }

    @Test
    public void activityPagesAreSavedAndSentAsGroupRecords() throws Exception {
        startApp();
        page.webScreenshots("{\"webScreenshots\":{\"userinfo\":" + USERINFO + ",\"data\":[{\"data\":\"AAA\"}]}}");
        JSONObject screenshots = groupRecord("base64image#AAA");
        assertEquals("t1", screenshots.getString("teachingRecordId"));
        assertEquals(1, screenshots.getInt("isWebActivity"));
        assertTrue(new File(app.getFilesDir(), "4.json").exists());

        page.webSendChoice("{\"userinfo\":" + USERINFO + ",\"background-color\":\"#fff\",\"background-img\":\"\",\"webSendChoice\":\"<p>B</p>\"}");
        // The recorded JSON escapes the slash of the closing tag.
        JSONObject choice = groupRecord("<p>B<\\/p>");
        assertEquals("#fff", choice.getString("tableBackgroundColor"));
        assertTrue(new File(app.getFilesDir(), "2.json").exists());

        // Here webScreenshots is a JSON string that holds the object, and its userinfo is itself a
        // quoted string, hence the two quote calls.
        page.webUploadPicture("{\"webScreenshots\":" + JSONObject.quote("{\"userinfo\":" + JSONObject.quote(USERINFO) + ",\"data\":[{\"data\":\"CCC\"}]}") + "}");
        JSONObject picture = groupRecord("base64image#CCC");
        assertEquals("g1", picture.getString("groupId"));
        assertTrue(new File(app.getFilesDir(), "5.json").exists());
    }
}
