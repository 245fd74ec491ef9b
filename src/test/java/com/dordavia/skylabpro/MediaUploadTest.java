/*
 * Drives the page's photo, video and audio requests through the camera, album, gallery and
 * recorder activities the app starts, and checks that each file reaches the test server and that
 * the page is called back with a reference to it. Intents the app starts are caught with
 * started(...) and answered with receiveResult, so the activity's own result handling runs.
 * Recorders are the app's activities built by Robolectric; because nothing records, the tests
 * write the output file themselves at the path the recorder returns. Page callbacks are read back
 * with awaitPage, and argument parses what was passed to them.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dordavia.simplevideo.BasicVideoActivity;
import com.dordavia.simplevideo.BasicVideoV6Activity;
import com.dordavia.simplevideo.DialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MediaUploadTest extends AppTestBase {

    /**
     * Encodes a blank 64x48 bitmap as a real JPEG at quality 90, so any code that decodes the
     * picture gets a valid image.
     */
    private static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera app takes a picture into the request's EXTRA_OUTPUT and returns. */
    private void takePicture() throws Exception {
        ShadowActivity.IntentForResult started = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The app chose where the picture goes; writing there through the content resolver does
        // what the camera would, so the file exists before the result arrives.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        // No data intent is returned, so the app can only reach the picture through the URI it put
        // into EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    /** Whether the server stand-in keeps the file that the URL names. */
    private boolean serverKeeps(String url) {
        // Only the last path segment is looked up: a URL ending in /files/abc.jpg checks the key
        // abc.jpg.
        return server.files.containsKey(url.substring(url.lastIndexOf('/') + 1));
    }

    /** The page function's argument: a JSON object, or a string. */
    private static <T> T argument(String call) throws Exception {
        // Parses the text between the first '(' and the last ')' of a call, so Fn({"a":1}) yields
        // a JSONObject and Fn("x") the String x; the unchecked cast means a wrong T only fails
        // where the result is used.
        return (T) new JSONTokener(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'))).nextValue();
    }

    @Test
    public void studentPhotoIsUploadedForItsCell() throws Exception {
        startApp();
        // Row and column go in as strings and are expected back as rowIndex and cellIndex.
        page.webGetPhoto("{\"row\":\"1\",\"col\":\"2\"}");
        takePicture();
        String call = awaitPage("UpdatePhoto");
        // UpdatePhoto receives a JSON string holding the photo object, so it is parsed twice: once
        // by argument, once here.
        JSONObject photo = new JSONObject((String) argument(call));
        assertEquals("1", photo.getString("rowIndex"));
        assertEquals("2", photo.getString("cellIndex"));
        // The img value is the server's files URL behind an image# prefix.
        assertTrue(photo.getString("img").startsWith("image#http://" + server.address() + "/files/"));
        assertTrue(serverKeeps(photo.getString("img")));
    }

    @Test
    public void teacherPhotoFromCameraOrAlbumIsUploaded() throws Exception {
        startApp();
        page.webGetPhoto("{\"usertype\":\"Teacher\"}");
        // Item 0 of the chooser leads to the camera; item 1, used later, leads to
        // ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        takePicture();
        // The bare URL arrives first through UpdateTeacherPhotoUrl, then again inside
        // UpdateTeacherPhoto with an imageurl# prefix.
        String url = argument(awaitPage("UpdateTeacherPhotoUrl"));
        assertTrue(serverKeeps(url));
        // The search text ends in "(" so it cannot match the UpdateTeacherPhotoUrl call.
        assertEquals("imageurl#" + url, ((JSONObject) argument(awaitPage("UpdateTeacherPhoto("))).getString("img"));

        // Without clearing, awaitPage would find the camera round's UpdateTeacherPhoto instead of
        // the album one.
        PageShadow.calls.clear();
        File picture = new File(app.getFilesDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg());
        }
        page.webGetPhoto("{\"usertype\":\"Teacher\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = started(Intent.ACTION_GET_CONTENT);
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.dordavia.skylabpro.fileProvider", picture)));
        assertTrue(serverKeeps(((JSONObject) argument(awaitPage("UpdateTeacherPhoto("))).getString("img")));
    }

    /** Records in the video activity that the app started; the camera writes the file. */
    private void recordVideo(Class<? extends BasicVideoActivity> recorder, boolean byDuration) throws Exception {
        // The recorder is matched by the name of its activity class in the started intent.
        ShadowActivity.IntentForResult started = started(recorder.getName());
        BasicVideoActivity video = Robolectric.buildActivity(recorder, started.intent).setup().get();
        video.findViewById(R.id.video_record_btn).performClick();
        if (byDuration) {
            // For a timed recording the main looper runs forward by the requested video_duration
            // seconds so the recorder stops on its own; otherwise a second click stops it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(started.intent.getIntExtra("video_duration", 0)));
        } else {
            video.findViewById(R.id.video_record_btn).performClick();
        }
        assertTrue(video.isFinishing());
        Intent result = shadowOf(video).getResultIntent();
        String path = result.getStringExtra("video_path");
        // The recorder only returns a path, so a short file is written there before the result is
        // delivered.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // A frame registered at one second lets the app's thumbnail extraction find an image for
        // this path.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The recorder's own result code and intent are handed back unchanged, so a cancelled
        // recording takes the same route as a finished one.
        shadowOf(activity).receiveResult(started.intent, shadowOf(video).getResultCode(), result);
    }

    @Test
    public void classVideoIsRecordedUploadedWithItsThumbnailOrCancelled() throws Exception {
        startApp();
        page.webGetVideo("{\"rowIndex\":\"1\",\"cellIndex\":\"2\",\"video_duration\":3}");
        recordVideo(BasicVideoActivity.class, true);
        JSONObject video = argument(awaitPage("UpdateVideo"));
        // The video value splits on '#' into at least three parts, the first being "video" and the
        // third the URL kept on the server.
        String[] parts = video.getString("video").split("#");
        assertEquals("video", parts[0]);
        assertTrue(serverKeeps(parts[2]));
        // server.uploads records each upload's form fields in order; the first carries col 2,
        // taken from cellIndex.
        assertEquals("2", server.uploads.get(0).get("col"));

        page.webGetVideo("{\"isteacher\":true,\"groupid\":\"g1\",\"teachingrecordid\":\"t1\",\"video_duration\":5}");
        recordVideo(BasicVideoActivity.class, false);
        JSONObject teacher = argument(awaitPage("UpdateTeacherVideo"));
        assertTrue(serverKeeps(teacher.getString("VideoWebUrl")));
        // The teacher upload, second in order, carries the page's teachingrecordid as
        // teachingRecordid.
        assertEquals("t1", server.uploads.get(1).get("teachingRecordid"));

        page.webGetVideo("{\"rowIndex\":\"1\",\"cellIndex\":\"2\",\"video_duration\":3}");
        ShadowActivity.IntentForResult started = started(BasicVideoActivity.class.getName());
        BasicVideoActivity cancelled = Robolectric.buildActivity(BasicVideoActivity.class, started.intent).setup().get();
        // Backing out makes the recorder finish with its cancel result, which is relayed as is;
        // the page must then hear a cancel state.
        cancelled.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("javascript:UpdateStuRecordingVideoState({\"recordingVideoState\":\"cancel\"})", awaitPage("UpdateStuRecordingVideoState"));
    }

    @Test
    public void homeworkVideoIsRecordedOrImported() throws Exception {
        startApp();
        // The homework id hw-9 is expected to reach the server as teachingRecordid.
        page.webStudentHomeworkGetVideo("{\"webStudentHomeworkGetVideo\":\"hw-9\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        recordVideo(BasicVideoV6Activity.class, false);
        JSONObject recorded = argument(awaitPage("UpdateStudentHomeworkVideo"));
        assertTrue(serverKeeps(recorded.getString("video")));
        // Both the video and its thumbnail must be uploaded.
        assertTrue(serverKeeps(recorded.getString("videoThumb")));
        assertEquals("hw-9", server.uploads.get(0).get("teachingRecordid"));

        PageShadow.calls.clear();
        File imported = new File(app.getFilesDir(), "imported.mp4");
        try (FileOutputStream out = new FileOutputStream(imported)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // A gallery pick arrives as a content URI; the RoboCursor answers a query on it with a
        // DATA column holding the imported file's path.
        Uri picked = Uri.parse("content://gallery.example/video/5");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(java.util.Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{imported.getAbsolutePath()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);
        page.webStudentHomeworkGetVideo("{\"webStudentHomeworkGetVideo\":\"hw-9\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = started(Intent.ACTION_PICK);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(serverKeeps(((JSONObject) argument(awaitPage("UpdateStudentHomeworkVideo"))).getString("video")));
        // The picked file must still exist after its upload.
        assertTrue(imported.exists());
    }

    @Test
    public void homeworkAudioIsRecordedAndUploaded() throws Exception {
        startApp();
        page.webStudentHomeworkGetAudio("{\"webStudentHomeworkGetAudio\":\"hw-9\"}");
        ShadowActivity.IntentForResult started = started(DialogActivity.class.getName());
        DialogActivity recorder = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().get();
        // Start then stop yields a finished result with a "path" extra, where the file is written
        // next.
        recorder.findViewById(R.id.audio_start_btn).performClick();
        recorder.findViewById(R.id.audio_stop_btn).performClick();
        Intent result = shadowOf(recorder).getResultIntent();
        try (FileOutputStream out = new FileOutputStream(result.getStringExtra("path"))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(recorder).getResultCode(), result);
        assertTrue(serverKeeps(((JSONObject) argument(awaitPage("UpdateStudentHomeworkAudio"))).getString("audio")));
        // For audio the same homework id is sent as studentHomeworkId.
        assertEquals("hw-9", server.uploads.get(0).get("studentHomeworkId"));

        page.webStudentHomeworkGetAudio("{\"webStudentHomeworkGetAudio\":\"hw-9\"}");
        started = started(DialogActivity.class.getName());
        // An OK result with an empty path is delivered; the assertion only requires that the
        // latest dialog is not left showing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path", ""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
