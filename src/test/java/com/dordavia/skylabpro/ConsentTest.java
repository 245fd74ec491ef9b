/*
 * Checks the consent dialog shown at launch: agreeing closes it, stores that the first start is
 * over and loads the sign-in page, while cancelling finishes the activity and keeps the flag. Each
 * test destroys the activity and launches again, so the stored choice alone decides whether the
 * dialog comes back.
 */
package com.dordavia.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dordavia.util.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConsentTest extends AppTestBase {

    /** The consent dialog on show, or null. */
    private Dialog consent() {
        // A dialog counts only while it is showing and holds the agree view, because the
        // shown-dialogs list can also hold dialogs already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().findViewById(R.id.tv_agree) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void agreeingSavesTheConsentAndReloadsSignIn() {
        launch();
        Dialog dialog = consent();
        // Clearing the recorded page calls means the SignIn load awaited below must come from the
        // click, not from startup.
        PageShadow.calls.clear();
        dialog.getWindow().findViewById(R.id.tv_agree).performClick();
        assertEquals(null, consent());
        assertFalse(SPUtils.getFirstEnterApp(app));
        assertEquals("file:///android_asset/SignIn.html", awaitPage("file:///android_asset/SignIn.html"));

        controller.pause().stop().destroy();
        launch();
        assertEquals(null, consent());
    }

    @Test
    public void cancellingClosesTheAppAndAsksAgainNextStart() {
        launch();
        consent().getWindow().findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancelling must leave the first-start flag set, which is why the relaunch shows the
        // dialog again.
        assertTrue(SPUtils.getFirstEnterApp(app));

        controller.pause().stop().destroy();
        launch();
        assertTrue(consent() != null);
    }
}
