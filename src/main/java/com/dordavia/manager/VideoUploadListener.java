/*
 * Gets each upload's outcome as text: the server reply or an error message.
 */
package com.dordavia.manager;

public interface VideoUploadListener {
    void OnVideoUploadStatus(String result);
}
