/*
 * Builds OkHttp request bodies for several uploads: a base64 image form, a JPEG of a bitmap, bytes
 * from a content URI, a video with an optional thumbnail, and an audio file. The multipart
 * variants start from form(), which adds the caller's extra fields. Each then goes through post,
 * which sends on a new thread and reports one result string to the listener.
 */
package com.dordavia.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dordavia.skylabpro.ALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JPEG = MediaType.get("image/jpeg");
    private static final MediaType STREAM = MediaType.get("application/octet-stream");

    public static void uploadScreenshot(String url, String base64, String info, VideoUploadListener listener) {
        // A URL-encoded form with fields img and info; a null info is sent as "".
        FormBody body = new FormBody.Builder().add("img", base64).add("info", info == null ? "" : info).build();
        post(url, body, listener);
    }

    public static void uploadFile(Context context, Bitmap bitmap, String url, List<String> keys, List<String> values, VideoUploadListener listener) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compressed in memory at quality 80.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        MultipartBody.Builder builder = form(keys, values);
        // Names the part "image" plus the current milliseconds, so 1234 gives "image1234.jpg".
        builder.addFormDataPart("file", "image" + System.currentTimeMillis() + ".jpg", RequestBody.create(JPEG, baos.toByteArray()));
        post(url, builder.build(), listener);
    }

    public static void uploadFile(Context context, Uri uri, String url, List<String> keys, List<String> values, VideoUploadListener listener) {
        byte[] data;
        // The whole content is read into memory first. A read error is reported on the caller's
        // thread and nothing is sent.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                baos.write(buffer, 0, n);
            }
            data = baos.toByteArray();
        } catch (IOException e) {
            listener.OnVideoUploadStatus("read " + uri + " failed: " + e);
            return;
        }
        MultipartBody.Builder builder = form(keys, values);
        // The part is named after the URI's last path segment.
        builder.addFormDataPart("file", uri.getLastPathSegment(), RequestBody.create(STREAM, data));
        post(url, builder.build(), listener);
    }

    public static void uploadFile(Context context, String path, String thumbPath, String url, List<String> keys, List<String> values, VideoUploadListener listener) {
        MultipartBody.Builder builder = form(keys, values);
        File video = new File(path);
        // File bodies are read from disk while the request is written, so a missing file surfaces
        // in post as "upload failed: ..." on the upload thread.
        builder.addFormDataPart("file", video.getName(), RequestBody.create(MediaType.get("video/mp4"), video));
        // The thumbnail part is added only when a path is given.
        if (thumbPath != null) {
            File thumb = new File(thumbPath);
            builder.addFormDataPart("thumb", thumb.getName(), RequestBody.create(JPEG, thumb));
        }
        post(url, builder.build(), listener);
    }

    public static void uploadAudioFile(Context context, String path, String url, List<String> keys, List<String> values, VideoUploadListener listener) {
        MultipartBody.Builder builder = form(keys, values);
        File audio = new File(path);
        builder.addFormDataPart("file", audio.getName(), RequestBody.create(MediaType.get("audio/mp4"), audio));
        post(url, builder.build(), listener);
    }

    private static MultipartBody.Builder form(List<String> keys, List<String> values) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                // values must hold at least as many entries as keys; a null keys list adds no
                // fields.
                builder.addFormDataPart(keys.get(i), values.get(i));
            }
        }
        return builder;
    }

    /**
     * 子线程上传; 监听者收到服务器的回复, 出错时收到错误信息
     */
    private static void post(String url, RequestBody body, VideoUploadListener listener) {
        // One new thread per upload; the listener is called on that thread, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    Request request = new Request.Builder().url(url).post(body).build();
                    try (Response response = client.newCall(request).execute()) {
                        // The body is read before the status check, so a reply with status 500
                        // becomes "upload failed: 500 " followed by the server's text.
                        result = response.body().string();
                        if (!response.isSuccessful()) {
                            result = "upload failed: " + response.code() + " " + result;
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    result = "upload failed: " + e;
                }
                ALog.i("upload " + url + " result=" + result);
                // Each post calls the listener exactly once.
                listener.OnVideoUploadStatus(result);
            }
        }).start();
    }
}
