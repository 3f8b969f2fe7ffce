/*
 * Stores backend parameters as JSON and returns them on request. A "renriraBackendParamWrite"
 * message saves its whole payload under the name "renriraBackendParams". It replies only when the
 * payload names a callback. A "renriraBackendParamRead" message loads and parses the stored text
 * and can delete it afterwards. It then replies by sending the same payload back as "scan", with
 * the parameters under "result" and "code" set to "data". Any module can write and read through
 * these two keys; RenriraLayoutTriggerCloudDisconnected writes a start screen before it switches
 * backends.
 */
package de.renrira.calfappgo.module;

import android.app.Activity;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

import org.json.JSONException;

public class RenriraBackendParamExchanger extends ActivityMessageModule {

    private static final String RESULT = "result";

    private static final String CODE = "code";
    private static final String DATA = "data";

    private static final String RENRIRA_BACKEND_PARAMS = "renriraBackendParams";

    public RenriraBackendParamExchanger(final Activity activity, final ModuleManager moduleManager, final JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(final Set<String> moduleMessageKeys) {
        moduleMessageKeys.add("renriraBackendParamWrite");
        moduleMessageKeys.add("renriraBackendParamRead");
        return super.messageKeys(moduleMessageKeys);
    }

    @Override
    public void message(final String messagePath, final JsonData data) {
        super.message(messagePath, data);
        if (messagePath.equals("renriraBackendParamWrite")) {
            handleWrite(data);
        } else if (messagePath.equals("renriraBackendParamRead")) {
            handleRead(data);
        }

    }

    /**
     * A missing file and unparsable content both give an empty JsonData, so the reply always
     * carries a result object and never fails.
     */
    private void handleRead(final JsonData data) {
        final String backendParams = BaseApplication.getFileHandler().readContent(RENRIRA_BACKEND_PARAMS, FileHandler.PRIVATES);
        JsonData backendParamData;
        if (backendParams == null) {
            backendParamData = new JsonData();
        } else {
            try {
                backendParamData = new JsonData(backendParams);
            } catch (final JSONException e) {
                Logging.error("Invalid json");
                backendParamData = new JsonData();
            }
        }

        // Without a "delete" flag the stored parameters stay in place. With it, the file is
        // removed after being read, so the reply still holds the content that was just deleted.
        final boolean delete = data.obtainNonEmptyBooleanWithPath("delete", false);
        if (delete) {
            BaseApplication.getFileHandler().delete(RENRIRA_BACKEND_PARAMS, FileHandler.PRIVATES);
        }

        // The reply reuses the incoming object, so request fields such as "delete" or a callback
        // go back with the result.
        data.writeValue(RESULT, backendParamData);
        data.writeValue(CODE, DATA);

        this.moduleManager.sendMessage("scan", data);
    }

    /**
     * The full request payload is saved, including any "callback" field, not just the parameters.
     */
    private void handleWrite(final JsonData data) {
        final String backendParams = data.toString();
        BaseApplication.getFileHandler().write(
                backendParams,
                RENRIRA_BACKEND_PARAMS,
                1,
                8);

        // With no "callback", the write is silent and nothing is sent back.
        final String callbackPath = data.obtainStringWithPath("callback");
        if (callbackPath != null) {
            data.writeValue(RESULT, true);
            data.writeValue(CODE, DATA);
            this.moduleManager.sendMessage("scan", data);
        }
    }

}
