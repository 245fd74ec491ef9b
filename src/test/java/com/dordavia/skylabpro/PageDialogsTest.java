/*
 * Checks the simplest page requests: the device type reply, a tips message shown as a toast, and a
 * confirm dialog whose positive and negative buttons answer the page with state true or false.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PageDialogsTest extends AppTestBase {

    @Test
    public void deviceTypeIsSentToThePage() throws Exception {
        startApp();
        page.webGetDeviceType("{}");
        // The expected text is compared whole, so the key, the value and the javascript: prefix
        // must match exactly.
        assertEquals("javascript:SendDeviceType({\"deviceType\":\"phone\"})", awaitPage("SendDeviceType"));
    }

    @Test
    public void tipsAreToastedAndConfirmAnswersThePage() throws Exception {
        startApp();
        page.webShowTipsMsg("{\"Message\":\"实验已提交\"}");
        // The newest toast must carry the Message text as given.
        assertEquals("实验已提交", toasts().get(toasts().size() - 1));

        page.webShowConfirmMsg("{\"Message\":\"提交吗?\",\"title\":\"提示\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected string keeps a space after "javascript:", unlike SendDeviceType above.
        assertEquals("javascript: ResultConfirmMsg({\"state\":true})", awaitPage("ResultConfirmMsg"));

        // Without clearing, awaitPage would return the earlier answer with state true.
        PageShadow.calls.clear();
        page.webShowConfirmMsg("{\"Message\":\"提交吗?\",\"title\":\"提示\"}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript: ResultConfirmMsg({\"state\":false})", awaitPage("ResultConfirmMsg"));
    }
}
