package de.wellavel.wallaby.android_lib.utils;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;

/**
 * Helper class to write toast messages
 */
public final class ToastWriter {
    /* constants */
    private static final String MSG_KEY = "msg";
    private static final String TYPE_KEY = "type";
    private static final String TYPE_ERROR_KEY = "error";
    private static final String TYPE_SUCCESS_KEY = "success";
    private static final String TITLE_KEY = "title";
    private static final String DURATION_KEY = "duration";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String LONG = "long";
    private static final String SHORT = "short";

    /**
     * Only these two values are recognized by the writers. Any other int is accepted without error
     * but sets no duration.
     */
    public static final int DURATION_LONG = 0;
    public static final int DURATION_SHORT = 1;

    /**
     * Posts the send to the UI thread and returns at once, so the message goes out later, not
     * before this method returns. Each caller builds a fresh JsonData for every call and never
     * touches it after handing it over.
     */
    private static final void sendMessage(final String messageKey, final JsonData message) {
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseApplication.obtainModuleManager().sendMessage(messageKey, message);
            }
        });
    }

    /**
     * This class holds only static helpers, so the private constructor blocks instances.
     */
    private ToastWriter() {
        // do not instantiate this
    }

    /**
     * creates a toast notification showing the content given as message data
     *
     * @param msgTitle   the message title
     * @param msgContent the message content (optional)
     * @param duration  the type of message: long toast notification or short toast notification
     */
    public static void writeMessage(String msgTitle, String msgContent, int duration, String messageKey) {
        JsonData message = new JsonData();

        message.writeValue(TITLE_KEY, msgTitle);
        // A null content leaves the msg key out entirely rather than writing a null value.
        if (msgContent != null) {
            message.writeValue(MSG_KEY, msgContent);
        }

        // A duration other than DURATION_LONG or DURATION_SHORT writes no duration key at all, so
        // the message carries only the title and the optional text.
        if (duration == DURATION_LONG) {
            message.writeValue(DURATION_KEY, LONG);
        } else if (duration == DURATION_SHORT) {
            message.writeValue(DURATION_KEY, SHORT);
        }

        sendMessage(messageKey, message);
    }

    /**
     * creates a toast notification showing the content given as message data
     *
     * @param msgTitle   the message title
     * @param msgContent the message content (optional)
     * @param duration  the type of message: long toast notification or short toast notification
     */
    public static void writeMessage(String msgTitle, String msgContent, int duration) {
        // "message" is the default key that every overload without an explicit messageKey sends
        // under.
        writeMessage(msgTitle, msgContent, duration, "message");
    }

    /**
     * creates a toast notification showing the content given as message data
     *
     * @param msgTitle   the message title
     * @param msgContent the message content (optional)
     */
    public static void writeMessage(String msgTitle, String msgContent) {
        // Overloads that take no duration fall back to DURATION_SHORT, not DURATION_LONG.
        writeMessage(msgTitle, msgContent, DURATION_SHORT);
    }

    /**
     * creates a toast notification showing the content given as message data
     *
     * @param msgTitle  the message title
     * @param duration the type of message: long toast notification or short toast notification
     */
    public static void writeMessage(String msgTitle, int duration) {
        writeMessage(msgTitle, null, duration);
    }

    /**
     * creates a toast notification showing the content given as message data
     *
     * @param msgTitle the message title
     */
    public static void writeMessage(String msgTitle) {
        writeMessage(msgTitle, null, DURATION_SHORT);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeErrorMessage(String msgTitle, String msgContent, int duration, String messageKey) {
        JsonData message = new JsonData();

        message.writeValue(TITLE_KEY, msgTitle);
        if (msgContent != null) {
            message.writeValue(MSG_KEY, msgContent);
        }

        // Plain writeMessage writes no type key and no timeout. The type value is the only field
        // that tells error and success messages apart.
        message.writeValue(TYPE_KEY, TYPE_ERROR_KEY);

        // Long error toasts get timeout 6 * 1000 = 6000 and short ones get 3000. An unrecognized
        // duration leaves out both the duration and the timeout.
        if (duration == DURATION_LONG) {
            message.writeValue(DURATION_KEY, LONG);
            message.writeValue(TIMEOUT_KEY, 6 * 1000);
        } else if (duration == DURATION_SHORT) {
            message.writeValue(DURATION_KEY, SHORT);
            message.writeValue(TIMEOUT_KEY, 3 * 1000);
        }

        sendMessage(messageKey, message);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeErrorMessage(String msgTitle, String msgContent, int duration) {
        writeErrorMessage(msgTitle, msgContent, duration, "message");
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeErrorMessage(String msgTitle, String msgContent) {
        writeErrorMessage(msgTitle, msgContent, DURATION_SHORT);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeErrorMessage(String msgTitle, int duration) {
        writeErrorMessage(msgTitle, null, duration);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeErrorMessage(String msgTitle) {
        writeErrorMessage(msgTitle, null, DURATION_SHORT);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeSuccessMessage(String msgTitle, String msgContent, int duration, String messageKey) {
        JsonData message = new JsonData();

        message.writeValue(TITLE_KEY, msgTitle);
        if (msgContent != null) {
            message.writeValue(MSG_KEY, msgContent);
        }

        message.writeValue(TYPE_KEY, TYPE_SUCCESS_KEY);

        // Same rule as for errors: long gives 6000, short gives 3000, and any other value writes
        // neither key.
        if (duration == DURATION_LONG) {
            message.writeValue(DURATION_KEY, LONG);
            message.writeValue(TIMEOUT_KEY, 6 * 1000);
        } else if (duration == DURATION_SHORT) {
            message.writeValue(DURATION_KEY, SHORT);
            message.writeValue(TIMEOUT_KEY, 3 * 1000);
        }

        sendMessage(messageKey, message);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeSuccessMessage(String msgTitle, String msgContent, int duration) {
        writeSuccessMessage(msgTitle, msgContent, duration, "message");
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeSuccessMessage(String msgTitle, String msgContent) {
        writeSuccessMessage(msgTitle, msgContent, DURATION_SHORT);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeSuccessMessage(String msgTitle, int duration) {
        writeSuccessMessage(msgTitle, null, duration);
    }

    /**
     * see {@link #writeMessage(String, String, int)}, notification time out was added
     */
    public static void writeSuccessMessage(String msgTitle) {
        writeSuccessMessage(msgTitle, null, DURATION_SHORT);
    }
}
