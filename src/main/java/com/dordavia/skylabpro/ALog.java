/*
 * Writes tagged log lines either to Android's logcat or, when file logging is on, to a new file in
 * the app's private "logs" directory. prepare() opens that file, so it has to run before any file
 * write, and it first empties the directory once the files there reach 1 MiB. The single-argument
 * i and e take their tag from the calling class and prefix the message with the caller's method
 * and line. The debug switch silences only the two i methods.
 */
package com.dordavia.skylabpro;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ALog {

    public static String PREFIX = "stbserver-";
    /**
     * Only the two i methods check this, so e and fmt log even when it is false.
     */
    private static boolean debug = true;

    static  FileOutputStream fos ;
    /**
     * Off by default, so prepare() returns after the size cleanup and every message goes to
     * logcat. prepare() also clears it when the file cannot be opened.
     */
    static boolean bLog2File = false ;
    public static void prepare(){
        delAllIfTotalMoreThanOneMillion();

        if ( bLog2File == false ){ return ; }

        try {
            File dir = SkylabApplicaiton.appContext.getDir("logs",Context.MODE_PRIVATE);
            String logFilePath = dir.getAbsolutePath();
            // FileOutputStream(String) truncates an existing file, and the name has one-second
            // resolution, so two prepare() calls in the same second reuse and empty one file.
            fos = new FileOutputStream(logFilePath+"/"+makeLogFileName());
        }catch (Exception e ){
            bLog2File = false ;
        }
    }
    public static void i(String priv, String log) {
        if (debug) {
            if ( bLog2File ){
                log2FileBytes((PREFIX + priv + "/  " + log + "\n").getBytes());
            }else {
                Log.i(PREFIX + priv, log);
            }
        }
    }

    public static void i(String log) {

        if (debug) {
            final StackTraceElement invoker = getInvoker();
            String priv = invoker.getClassName();

            log = "[" + invoker.getMethodName() + ":" + invoker.getLineNumber() + "]" + log;
            if ( bLog2File ){
                log2FileBytes((PREFIX + priv + "/  " + log + "\n").getBytes());
            }else {
                Log.i(PREFIX + priv, log);
            }
        }
    }


    public static void e(String log) {
        final StackTraceElement invoker = getInvoker();
        String priv = invoker.getClassName();

        log = "[" + invoker.getMethodName() + ":" + invoker.getLineNumber() + "]" + log;
        if ( bLog2File ){
            log2FileBytes((PREFIX + priv + "/  " + log + "\n").getBytes());
        }else {
            Log.e(PREFIX + priv, log);
        }
    }

    private static StackTraceElement getInvoker() {
        // Index 4 relies on a fixed call depth: i(String) and e(String) call getInvoker directly,
        // so this frame is taken as their caller. Calling it from any other depth returns the
        // wrong frame.
        return Thread.currentThread().getStackTrace()[4];
    }

    public static void fmt(String priv, String format, Object... args) {
        // String.format throws if the arguments do not fit the format, and nothing here catches
        // that.
        String result = String.format(format, args);
        if ( bLog2File ){
            log2FileBytes((PREFIX + priv + "/  " + result + "\n").getBytes());
        }else {
            Log.i(PREFIX + priv, result);
        }
    }

    static String makeLogFileName(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");//设置日期格式
        String date = sdf.format(new Date());

        return "stbserver-log-"+ Build.MODEL+"-"+Build.DEVICE+"-"+date+"-.txt";
    }

    static void log2FileBytes(byte[] data){
        try{
            // A failed write is swallowed, so that line is lost without any trace in logcat.
            fos.write(data);
        }catch (Exception  e ){
            return ;
        }
    }
    static void delAllIfTotalMoreThanOneMillion(){
        File dir = SkylabApplicaiton.appContext.getDir("logs",Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        long total = 0 ;
        for (File file: files) {
            total += file.length();
        }

        // The limit is 1024*1024 = 1,048,576 bytes over all files together. For example, three 400
        // KB files total 1,228,800 bytes and all of them are deleted, not just the oldest.
        if ( total >= 1024 * 1024 * 1 ){

            for (File file: files ) {
                file.delete();
            }
        }

    }
}
