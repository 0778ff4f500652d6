/*
 * Stand-in for the nullwire crash reporter (outside code that can't be had here).
 * It keeps an uncaught exception's stack trace in a file in the app's files folder
 * (traces/<millis>.stacktrace) and hands the exception on to the previous handler.
 * Nothing is sent to the report URL.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static boolean register(Context context, String url) {
        final File dir = new File(context.getFilesDir(), "traces");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                dir.mkdirs();
                try {
                    PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")));
                    throwable.printStackTrace(writer);
                    writer.close();
                } catch (IOException e) {
                    // the trace is lost, the exception still goes on
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        return dir.exists() && dir.list().length > 0;
    }
}
