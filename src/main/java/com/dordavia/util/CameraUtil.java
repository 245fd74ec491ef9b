/*
 * Creates an empty timestamped JPEG file in app-private files and wraps it in a content URI that
 * other apps can be granted.
 */
package com.dordavia.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dordavia.skylabpro.ALog;

import java.io.File;
import java.io.IOException;

public class CameraUtil {

    /**
     * @return a new image file's content URI through the app's FileProvider
     */
    public static Uri getOutputMediaFileUri(Context context) {
        File file = new File(context.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            // A failed create is only logged; the URI is still returned.
            ALog.e("create " + file + ": " + e);
        }
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.dordavia.skylabpro.fileProvider", file);
    }
}
