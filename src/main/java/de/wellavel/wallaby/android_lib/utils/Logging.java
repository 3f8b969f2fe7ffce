/*
 * Sends each log call through a level check, writes it to logcat with a time and caller prefix,
 * and can copy it into two in-memory buffers. init must run first. It stores the Application used
 * for resources, package name and version, picks the level, and switches the buffers on from
 * settings. The lastLogEntries buffer is written to a timestamped file in the upload folder when
 * persistException is called. logEntries is flushed by a recurring timer task into an hourly file
 * in the cache folder. That task also moves older cache files into the upload folder, which
 * listLastLogFiles lists.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static-only utility: the private constructor blocks instances, and all state lives in static
 * fields shared by every thread that logs.
 */
public final class Logging {

    /**
     * Folder names passed to FileHandler. Hourly files are written under cache; exception dumps
     * and moved hourly files end up under upload.
     */
    private static final String LOGS_CACHE_FOLDER = "cache";
    private static final String LOGS_UPLOAD_FOLDER = "upload";

    /*
     * Settings keys and log messages.
     */
    private static final String PERSIST = "persist";
    /**
     * These two and PERSIST are the settings paths init reads. The strings after them are
     * fragments joined into the messages of the missing* methods.
     */
    private static final String PERSIST_EXCEPTIONS = "persistExceptions";
    private static final String LEVEL = "level";
    private static final String HAS_AN_INVALID_TYPE = "' has an invalid type: '";
    private static final String EXPECTED_TYPE = "'. Expected type: '";
    private static final String OBJECT = "Object: '";
    private static final String MISSING_OBJECT = "Could not get object: '";
    private static final String APPENDIX = "'.";
    private static final String VIEW = "View: '";
    private static final String MISSING_VIEW = "Could not find view: '";
    private static final String MISSING_PARAMETER = "Missing parameter: '";
    private static final String FAILED = "Failed.";

    /**
     * The per-second stamp names exception dumps, so dumps in different seconds get separate files
     * while dumps in the same second append to one. The hourly stamp below makes every flushed
     * entry within one hour share a cache file.
     */
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH");

    /**
     * Minimum Android priority that is logged. A call passes when its priority is at or above this
     * value, so lower numbers log more (VERBOSE 2 up to ASSERT 7). Being public, it can be changed
     * after init.
     */
    public static int logLevel = Log.DEBUG;

    /**
     * Set by init. missingView, file naming and the version lookup dereference it, so they need
     * init to have run.
     */
    private static Application application;

    // Log entries waiting to be written to the cache log file.
    private static List<byte[]> logEntries;
    /**
     * Recent entries as UTF-8 bytes, created lazily with the argument 4000. It is used as its own
     * lock and written out by persistException.
     */
    private static LimitedSizeQueue<byte[]> lastLogEntries;
    /**
     * Assigned only inside its null check, so a single flush task is scheduled for the life of the
     * process.
     */
    private static CancelableTimer logTimer;
    /**
     * Both flags stay false unless init receives settings JSON.
     */
    private static boolean persist;
    private static boolean persistExceptions;

    private Logging() {

    }

    /**
     * The level is set in two steps. First it is DEBUG or WARN depending on the project's debug
     * mode. Then, if settings are given, the "level" value replaces it, with Log.INFO passed as
     * the fallback, so the debug-mode choice only survives when jsonData is null.
     */
    public static void init(Application application, JsonData jsonData) {
        Logging.application = application;

        if (BaseApplication.hasProjectDebugMode(application)) {
            logLevel = Log.DEBUG;
        } else {
            logLevel = Log.WARN;
        }

        if (jsonData != null) {
            logLevel = jsonData.obtainNonEmptyNumberWithPath(LEVEL, Log.INFO).intValue();

            // Example: a level of 1 is below VERBOSE (2), so it is reported and replaced by INFO
            // (4).
            if (logLevel > Log.ASSERT || logLevel < Log.VERBOSE) {
                error("Invalid log level: " + logLevel + ". Fallback to: " + Log.INFO);

                logLevel = Log.INFO;
            }

            persist = jsonData.obtainNonEmptyBooleanWithPath(PERSIST, false);
            persistExceptions = jsonData.obtainNonEmptyBooleanWithPath(PERSIST_EXCEPTIONS, false);
        }
    }

    /**
     * Each check compares the threshold with one priority. For example, at WARN (5) only the warn
     * and error checks return true.
     */
    public static boolean hasVerboseLevel() {
        return logLevel <= Log.VERBOSE;
    }

    public static boolean hasDebugLogLevel() {
        return logLevel <= Log.DEBUG;
    }

    public static boolean hasInfoLogLevel() {
        return logLevel <= Log.INFO;
    }

    public static boolean hasWarnLogLevel() {
        return logLevel <= Log.WARN;
    }

    public static boolean hasErrorLogLevel() {
        return logLevel <= Log.ERROR;
    }

    /**
     * Every public method below follows one pattern: check the level, write to logcat, then pass
     * the same text to cacheLastLogEntries. Each must call obtainPrefix directly, because the
     * caller lookup counts stack frames from there.
     */
    public static void verbose(String message) {
        if (hasVerboseLevel()) {
            Log.d(obtainPrefix(), message);

            cacheLastLogEntries(obtainPrefix(), message);
        }
    }

    public static void debug(String message) {
        if (hasDebugLogLevel()) {
            Log.d(obtainPrefix(), message);

            cacheLastLogEntries(obtainPrefix(), message);
        }
    }

    public static void info(String message) {
        if (hasInfoLogLevel()) {
            Log.i(obtainPrefix(), message);

            cacheLastLogEntries(obtainPrefix(), message);
        }
    }

    public static void warn(String message) {
        if (hasWarnLogLevel()) {
            Log.w(obtainPrefix(), message);

            cacheLastLogEntries(obtainPrefix(), message);
        }
    }

    public static void error(String message) {
        if (hasErrorLogLevel()) {
            Log.e(obtainPrefix(), message);

            cacheLastLogEntries(obtainPrefix(), message);
        }
    }

    public static void failed() {
        if (hasErrorLogLevel()) {
            Log.e(obtainPrefix(), FAILED);

            cacheLastLogEntries(obtainPrefix(), FAILED);
        }
    }

    public static void missingParameter(String parameter) {
        if (hasErrorLogLevel()) {
            final String msg = MISSING_PARAMETER + parameter
                    + APPENDIX;

            Log.e(obtainPrefix(), msg);

            cacheLastLogEntries(obtainPrefix(), msg);
        }
    }

    /**
     * A null view means the lookup found nothing; otherwise the view had the wrong class, and both
     * class names appear fully qualified. id must be a resource id known to the app, since
     * getResourceEntryName throws for unknown ids.
     */
    public static void missingView(int id, View view,
                                   Class<? extends View> expected) {
        if (hasErrorLogLevel()) {
            final String idName = application.getResources().getResourceEntryName(id);

            if (view == null) {
                final String msg = MISSING_VIEW + idName
                        + APPENDIX;

                Log.e(obtainPrefix(), msg);

                cacheLastLogEntries(obtainPrefix(), msg);
            } else {
                final String msg = VIEW + idName
                        + HAS_AN_INVALID_TYPE
                        + view.getClass().getName() + EXPECTED_TYPE
                        + expected.getName() + APPENDIX;

                Log.e(obtainPrefix(), msg);

                cacheLastLogEntries(obtainPrefix(), msg);
            }
        }
    }

    /**
     * Same split as missingView, but content is free text and the classes are shown by simple
     * name.
     */
    public static void missingObject(String content, Object object,
                                     Class<?> expected) {
        if (hasErrorLogLevel()) {

            if (object == null) {
                final String msg = MISSING_OBJECT + content
                        + APPENDIX;

                Log.e(obtainPrefix(), msg);

                cacheLastLogEntries(obtainPrefix(), msg);
            } else {
                final String msg = OBJECT + content
                        + HAS_AN_INVALID_TYPE
                        + object.getClass().getSimpleName()
                        + EXPECTED_TYPE
                        + expected.getSimpleName() + APPENDIX;

                Log.e(obtainPrefix(), msg);

                cacheLastLogEntries(obtainPrefix(), msg);
            }
        }
    }

    public static void missingContext() {
        if (hasErrorLogLevel()) {
            final String msg = "wallaby context not available.";

            Log.e(obtainPrefix(), msg);

            cacheLastLogEntries(obtainPrefix(), msg);
        }
    }

    /**
     * Returns both exception dumps and hourly files that the flush task has moved out of the cache
     * folder.
     */
    public static File[] listLastLogFiles() {
        return BaseApplication.getFileHandler().listFiles(LOGS_UPLOAD_FOLDER, FileHandler.LOGS);
    }

    /**
     * Does nothing unless persistExceptions is set. The file is created even when nothing has been
     * cached yet. The buffer is not cleared afterwards, so a later call writes overlapping entries
     * again.
     */
    public static void persistException() {
        if (!persistExceptions) {
            return;
        }

        if (hasInfoLogLevel()) {
            info("Persist last log entries... ");
        }

        final File file = BaseApplication.getFileHandler().load(FileHandler.joinPath(LOGS_UPLOAD_FOLDER, obtainFileName(dateTimeFormat)), FileHandler.LOGS, FileHandler.CREATE_PATH);

        if (!file.exists()) {
            if (hasDebugLogLevel()) {
                debug("Log file does not exist. Create file: " + file.getAbsolutePath());
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                error(e.getMessage());
            }
        }

        // Nothing has been cached yet
        if (lastLogEntries == null) {
            return;
        }

        // Holding the buffer's lock keeps cacheLastLogEntries from adding while the entries are
        // iterated and written.
        synchronized (lastLogEntries) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                for (byte[] entry : lastLogEntries) {
                    out.write(entry);
                }
            } catch (IOException e) {
                error(e.getMessage());
            }
        }
    }

    /**
     * Builds <stamp>[_<deviceId>]_<package>_<versionName>.log. For example, with the hourly
     * format, package app.pkg, version 1.2 and no device id, this gives
     * <yyyy-MM-dd_HH>_app.pkg_1.2.log.
     */
    private static String obtainFileName(final DateFormat formatter) {
        final String deviceId = BaseApplication.obtainDeviceId();

        final StringBuilder buffer = new StringBuilder();

        buffer.append(formatter.format(new Date()));

        if (deviceId != null) {
            buffer.append('_');
            buffer.append(deviceId);
        }

        buffer.append('_');
        buffer.append(application.getPackageName());
        buffer.append('_');
        buffer.append(obtainAppVersionName());
        buffer.append(".log");

        return buffer.toString();
    }

    /**
     * Produces "[<Date.toString()> File.java:method:line] ", which precedes each message both in
     * logcat and in the cached bytes.
     */
    private static String obtainPrefix() {
        return new StringBuilder().append('[').append(obtainTimeString()).append(' ').append(obtainLogCallInfo()).append("] ").toString();
    }

    private static String obtainTimeString() {
        final Date date = new Date();

        return date.toString();
    }

    private static String obtainLogCallInfo() {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // Counting from the top, the frames are two from the stack walk itself, this method,
        // obtainPrefix, the public logging method, and then its caller at index 5. Shorter stacks
        // yield an empty string.
        if (elements.length < 6) {
            return "";
        }

        // Caller of the public logging method
        final StackTraceElement caller = elements[5];

        return new StringBuilder().append(caller.getFileName()).append(':').append(caller.getMethodName()).append(':').append(caller.getLineNumber()).toString();
    }

    /**
     * Copies one formatted line into each buffer that is switched on. Each line is stored as UTF-8
     * bytes ending in a newline, so files can be appended byte for byte.
     */
    private static void cacheLastLogEntries(final String prefix, final String message) {
        if (persistExceptions) {
            if (lastLogEntries == null) {
                lastLogEntries = new LimitedSizeQueue<>(4000);
            }

            synchronized (lastLogEntries) {
                try {
                    lastLogEntries.add((prefix + message + '\n').getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    error(e.getMessage());
                }
            }
        }

        if (persist) {
            if (logEntries == null) {
                // A synchronized list, so each add takes the same monitor the flush task holds
                // while writing and clearing. An entry cannot arrive between the write and clear()
                // and be dropped unwritten.
                logEntries = Collections.synchronizedList(new ArrayList<>(2000));
            }

            if (logTimer == null) {
                logTimer = new CancelableTimer();

                // Flush task, scheduled with 1000 and 20000 as its timing arguments. Each run
                // names this hour's cache file, moves every other file in the cache folder to
                // upload, then appends and clears the pending entries.
                logTimer.schedule(new Runnable() {

                    @Override
                    public void run() {

                        if (hasDebugLogLevel()) {
                            debug("Persist log...");
                        }

                        // The name changes once an hour. On the first run after that, the previous
                        // hour's file no longer matches and is moved.
                        final File file = BaseApplication.getFileHandler().load(FileHandler.joinPath(LOGS_CACHE_FOLDER, obtainFileName(dateFormat)), FileHandler.LOGS, FileHandler.CREATE_PATH);

                        final File logCache = BaseApplication.getFileHandler().load(LOGS_CACHE_FOLDER, FileHandler.LOGS);
                        final File[] cachedLogFiles = logCache.listFiles();

                        // Move left over log files to the upload folder, except the current one.
                        for (File cachedLogFile : cachedLogFiles) {
                            if (!file.getName().equals(cachedLogFile.getName())) {
                                if (hasDebugLogLevel()) {
                                    debug("Move log file: " + cachedLogFile.getName() + " from cache to upload folder.");
                                }

                                if (!BaseApplication.getFileHandler().move(cachedLogFile, FileHandler.joinPath(LOGS_UPLOAD_FOLDER, cachedLogFile.getName()), FileHandler.LOGS, FileHandler.CREATE_PATH)) {
                                    error("Could not move log file from cache to upload folder.");
                                }
                            }
                        }

                        if (!file.exists()) {
                            if (hasDebugLogLevel()) {
                                debug("Log file does not exist. Create new log file: " + file.getAbsolutePath());
                            }

                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                error(e.getMessage());
                            }
                        }

                        synchronized (logEntries) {
                            try (FileOutputStream out = new FileOutputStream(file, true)) {
                                for (byte[] entry : logEntries) {
                                    out.write(entry);
                                }
                            } catch (IOException e) {
                                error(e.getMessage());
                            }

                            if (hasDebugLogLevel()) {
                                debug("Log persisted. Lines: " + logEntries.size());
                            }

                            // Cleared even when the write threw, so entries from a failed write
                            // are discarded.
                            logEntries.clear();
                        }
                    }
                }, 1000L, 20000L);
            }

            try {
                // No explicit lock is needed here, because the synchronized list locks each add
                // itself.
                logEntries.add((prefix + message + '\n').getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                error(e.getMessage());
            }
        }
    }

    /**
     * If the app's own package cannot be found,
     * UnexpectedError.showUnexpectedErrorMessageAndCloseApp is called with errorCode20 and null is
     * returned. StringBuilder then appends that as "null" in the file name.
     */
    private static String obtainAppVersionName() {
        PackageInfo packageInfo;

        try {
            packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode20);

            return null;
        }

        return packageInfo.versionName;
    }
}
