/*
 * Builds and immediately shows a loading dialog with the given message, and dismisses a dialog
 * only while it is showing.
 */
package com.dordavia.skylabpro;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class WeiboDialogUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView loadingText = view.findViewById(R.id.loading_text);
        loadingText.setText(msg);
        Dialog loadingDialog = new Dialog(context);
        // Not cancelable, so back presses and outside taps cannot close it; callers must dismiss
        // it, for example with closeDialog.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(view);
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog(Dialog mDialogUtils) {
        // A null dialog or one that is no longer showing is ignored.
        if (mDialogUtils != null && mDialogUtils.isShowing()) {
            mDialogUtils.dismiss();
        }
    }
}
