/*
 * Saves and reads one boolean flag in the private skylab_sp preferences file.
 */
package com.dordavia.util;

import android.content.Context;

public class SPUtils {

    private static final String FILE_NAME = "skylab_sp";
    private static final String FIRST_ENTER_APP = "first_enter_app";

    public static void saveFirstEnterApp(Context context, boolean first) {
        // commit writes synchronously, so the value is stored when this returns.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(FIRST_ENTER_APP, first).commit();
    }

    public static boolean getFirstEnterApp(Context context) {
        // Reads true until something saves false.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(FIRST_ENTER_APP, true);
    }
}
