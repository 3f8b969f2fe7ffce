/*
 * Sends text messages requested through sms messages. Each request is queued, and then a
 * permissionRequestSMS message goes out. When permissionRequestSMSGranted arrives, a task on the
 * "sms" thread drains the queue one entry at a time, prepends the telPrefix setting to each tel
 * and passes it to SmsManager. A denied permission is only logged and leaves the requests in the
 * queue.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.telephony.SmsManager;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SMS extends MessageModule {

    private static final String SMS_TYPE = "sms";
    private static final String TEL_PREFIX = "telPrefix";

    private static final String TEL = "tel";
    private static final String MESSAGE = "message";

    /**
     * Message handling adds entries and the sms thread removes them, so the queue must be safe for
     * concurrent use.
     */
    private ConcurrentLinkedQueue<JsonData> smsToSendQueue = new ConcurrentLinkedQueue<JsonData>();

    private String telPrefix;

    public SMS(Application application, ModuleManager moduleManager,
               JsonData settings) {
        super(application, moduleManager, settings);
        // Read once at construction and prepended as is, so prefix "+1" and tel "5550100" give
        // "+15550100".
        this.telPrefix = settings.obtainNonEmptyStringWithPath(TEL_PREFIX);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add(SMS_TYPE);
        keys.add("permissionRequestSMSGranted");
        keys.add("permissionRequestSMSDenied");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        if (key.equals(SMS_TYPE)) {
            handleSMS(payload);
        } else if (key.equals("permissionRequestSMSGranted")) {
            handlePermissionSMSGranted();
        } else if (key.equals("permissionRequestSMSDenied")) {
            handlePermissionSMSDenied();
        }
    }

    private void handleSMS(final JsonData smsToSend) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Add sms to queue.");
        }
        smsToSendQueue.add(smsToSend);
        // One permission request goes out per queued SMS. Each grant drains the whole queue, so
        // later grants can find it empty and stop at once.
        moduleManager.sendMessage("permissionRequestSMS");
    }

    private void handlePermissionSMSGranted() {
        BaseApplication.runOnThread("sms", new Runnable() {
            @Override
            public void run() {
                // An empty queue ends the chain of handler calls.
                JsonData smsToSend = smsToSendQueue.poll();
                if (smsToSend == null) {
                    return;
                }

                final String tel = smsToSend.obtainNonEmptyStringWithPath(TEL);
                if (tel.length() == 0) {
                    Logging.missingParameter(TEL);
                    // An entry without a tel or message is dropped, and processing moves on to the
                    // next entry instead of stopping.
                    handlePermissionSMSGranted();
                    return;
                }
                final String message = smsToSend.obtainNonEmptyStringWithPath(MESSAGE);
                if (message.length() == 0) {
                    Logging.missingParameter(MESSAGE);
                    handlePermissionSMSGranted();
                    return;
                }

                String telFull = telPrefix + tel;
                try {
                    Logging.info("Send sms. Tel: " + telFull + " Message: " + message);
                    // The null service centre means the default one is used. Because no sent or
                    // delivery intents are given, only an exception reveals a failure.
                    SmsManager.getDefault().sendTextMessage(telFull, null, message, null, null);
                } catch (Exception e) {
                    Logging.error("Could not send sms. Message:");
                    Logging.error(e.getMessage());
                }

                // recursively call so we finish the entire queue
                handlePermissionSMSGranted();
            }
        });
    }

    private void handlePermissionSMSDenied() {
        Logging.error("Missing permission to send SMS.");
    }

}
