package de.wellavel.wallaby.android_lib.utils;

import android.app.Application;
import android.util.Log;

/**
 * Default uncaught-exception handler: logs the throwable, persists the kept log entries, then hands
 * the throwable on to the handler that was installed before.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public LoggingExceptionHandler(Application application) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logging.error("Uncaught exception in thread '" + thread.getName() + "': " + Log.getStackTraceString(throwable));
        Logging.persistException();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
