/*
 * Shows a modal error dialog with a numeric code and ends the process when its only button is
 * pressed. Any code raises it through the static showUnexpectedErrorMessageAndCloseApp, which puts
 * the code under "errorCode" in a JsonData and broadcasts "unexpectedError". A registered instance
 * receives it in message, reads the code back, logs it and posts the dialog to the UI thread. The
 * numbered constants let each raising site show its own code, for example 4 and 5 in JsonData and
 * 16, 29 and 30 in JsonDataArray.
 */
package de.wellavel.wallaby.android_lib.error;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class UnexpectedError extends ActivityMessageModule {

    /**
     * Key shared by sender and receiver: the static sender writes it and the instance handler
     * reads it.
     */
    private static final String ERROR_CODE = "errorCode";
    /**
     * Plain identifiers with no meaning beyond their number. A raising site picks an unused one so
     * the code in the dialog leads back to it.
     */
    public final static int errorCode1 = 1;
    public final static int errorCode2 = 2;
    public final static int errorCode3 = 3;
    public final static int errorCode4 = 4;
    public final static int errorCode5 = 5;
    public final static int errorCode6 = 6;
    public final static int errorCode7 = 7;
    public final static int errorCode8 = 8;
    public final static int errorCode9 = 9;
    public final static int errorCode10 = 10;
    public final static int errorCode11 = 11;
    public final static int errorCode12 = 12;
    public final static int errorCode13 = 13;
    public final static int errorCode14 = 14;
    public final static int errorCode15 = 15;
    public final static int errorCode16 = 16;
    public final static int errorCode17 = 17;
    public final static int errorCode18 = 18;
    public final static int errorCode19 = 19;
    public final static int errorCode20 = 20;
    public final static int errorCode21 = 21;
    public final static int errorCode22 = 22;
    public final static int errorCode23 = 23;
    public final static int errorCode24 = 24;
    public final static int errorCode25 = 25;
    public final static int errorCode26 = 26;
    public final static int errorCode27 = 27;
    public final static int errorCode28 = 28;
    public final static int errorCode29 = 29;
    public final static int errorCode30 = 30;
    public final static int errorCode31 = 31;
    public final static int errorCode32 = 32;
    public final static int errorCode33 = 33;
    public final static int errorCode34 = 34;
    public final static int errorCode35 = 35;
    public final static int errorCode36 = 36;
    public final static int errorCode37 = 37;
    public final static int errorCode38 = 38;
    public final static int errorCode39 = 39;
    public final static int errorCode40 = 40;
    public final static int errorCode41 = 41;
    public final static int errorCode42 = 42;
    public final static int errorCode43 = 43;
    public final static int errorCode44 = 44;
    public final static int errorCode45 = 45;
    public final static int errorCode46 = 46;
    public final static int errorCode47 = 47;



    public UnexpectedError(Activity activity, ModuleManager moduleManager, JsonData data) {
        super(activity, moduleManager, data);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("unexpectedError");
        // Adds its own key before delegating, so the keys of the base module stay registered too.
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData params) {
        // The base class sees every message first, including this one.
        super.message(key, params);

        if (key.equals("unexpectedError")) {
            handleUnexpectedErrorMessageAndCloseApp(params);
        }
    }

    public void handleUnexpectedErrorMessageAndCloseApp(JsonData params) {
        // A missing or non-numeric errorCode becomes -1, so the dialog then reads "Error code:
        // -1".
        int errorCode = params.obtainNonEmptyNumberWithPath(ERROR_CODE, -1).intValue();
        Logging.error("Handle unexpected error. Errorcode: '" + errorCode + "'");

        handleUnexpectedErrorMessageAndCloseApp(errorCode);
    }

    public void handleUnexpectedErrorMessageAndCloseApp(int errorCode) {
        // The dialog is built and shown on the UI thread, as callers such as JsonData raise it
        // from other threads.
        WallabyApplication.runOnUIThread(new Runnable() {
            public void run() {
                // Uses the activity held by the base module as the dialog's context.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle("Unexpected error");
                builder.setMessage("An unexpected error occurred. Error code: " + errorCode);

                // This is the only button, and its handler ends the whole process, not just the
                // activity.
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Close the app.
                        System.exit(0);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Static so that code without a module reference, such as JsonData, can raise the error. The
     * dialog appears only if a module registered for "unexpectedError" gets the message.
     */
    public static void showUnexpectedErrorMessageAndCloseApp(int errorCode) {
        JsonData params = new JsonData();
        // Code 4, for example, travels as {"errorCode":4}.
        params.writeValue(ERROR_CODE, errorCode);
        BaseApplication.obtainModuleManager().sendMessage("unexpectedError", params);
    }
}
