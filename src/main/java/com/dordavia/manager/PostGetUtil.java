/*
 * Posts a JSON string to the Upload endpoint of the server named in generalInfo.json, and logs the
 * status code and reply.
 */
package com.dordavia.manager;

import com.dordavia.skylabpro.ALog;
import com.dordavia.skylabpro.SkylabApplicaiton;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGetUtil {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 活动记录上传到 generalInfo.json 中 iPSet 指定的服务器, 在调用者线程中执行
     */
    public static void SendPostRequest(String json) {
        String ip;
        try {
            // A missing file gives "", which JSONObject rejects, and a missing "iPSet" key also
            // throws; in both cases nothing is sent.
            ip = new JSONObject(FileUtils.jsonReadFile("generalInfo.json", SkylabApplicaiton.appContext)).getString("iPSet");
        } catch (JSONException e) {
            ALog.e("no server address: " + e);
            return;
        }
        Request request = new Request.Builder()
                .url("http://" + ip + "/Api/GroupRead/Upload")
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))
                .build();
        // execute blocks until the reply arrives; the response is closed after its body has been
        // read.
        try (Response response = client.newCall(request).execute()) {
            ALog.i("post result=" + response.code() + " " + response.body().string());
        } catch (IOException e) {
            ALog.e("post failed: " + e);
        }
    }
}
