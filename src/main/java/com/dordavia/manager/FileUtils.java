/*
 * Reads, writes and deletes named UTF-8 text files in the app's private files directory, logging
 * I/O errors instead of throwing them.
 */
package com.dordavia.manager;

import android.content.Context;

import com.dordavia.skylabpro.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FileUtils {

    public static void jsonWriteFile(JSONObject jsonObject, String name, Context context) {
        // Without append mode any earlier content is replaced; try-with-resources closes the
        // stream even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), name))) {
            fos.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ALog.e("write " + name + " failed: " + e);
        }
    }

    /**
     * @return the file's text, or "" when there is none
     */
    public static String jsonReadFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return "";
        }
        // Sized from the file length up front. The loop repeats because one read may return fewer
        // bytes, and stops early at end of stream so only the bytes read are decoded.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = fis.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ALog.e("read " + name + " failed: " + e);
            return "";
        }
    }

    public static void delUserinfoFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        // An absent file is left alone.
        if (file.exists()) {
            file.delete();
        }
    }
}
