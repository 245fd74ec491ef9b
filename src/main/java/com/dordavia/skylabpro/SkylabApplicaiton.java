/*
 * Publishes the application context in a static field at process start; the field stays null until
 * onCreate runs.
 */
package com.dordavia.skylabpro;

import android.app.Application;
import android.content.Context;

public class SkylabApplicaiton extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
