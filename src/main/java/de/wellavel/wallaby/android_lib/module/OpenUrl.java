package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Set;

/**
 * Open a url in external browser.
 * Used keys:
 *  - openURL
 */
public class OpenUrl extends MessageModule {
    /**
     * Param key and the recognised prefixes; the two custom schemes are mapped onto http and https
     * before the prefix check.
     */
    private static final String urlKey = "url";
    private static final String mailto = "mailto:";
    private static final String http = "http://";
    private static final String https = "https://";
    // Rewritten to an https url.
    private static final String external = "external://";
    // Rewritten to an http url.
    private static final String insecure = "insecure://";


    public OpenUrl(Application application, ModuleManager moduleManager, JsonData params) {
        super(application, moduleManager, params);
    }

    @Override
    public void message(String key, JsonData params) {
        // Only "openURL" is registered, so every message is treated as an open request.
        handleOpenUrlIntent(params);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        set.add("openURL");

        return super.messageKeys(set);
    }

    private void handleOpenUrlIntent(JsonData params) {
        String url = params.obtainNonEmptyStringWithPath(urlKey);

        // An empty string counts as a missing url and shows the invalid-format toast.
        if(url.length() == 0){
            Logging.missingParameter(urlKey);
            writeDialogInvalidURLFormat();
            return;
        }

        if(url.startsWith(external)){
            url = https + url.substring(external.length());
        }

        if(url.startsWith(insecure)){
            url = http + url.substring(insecure.length());
        }

        if(url.startsWith(mailto)|| url.startsWith(http) || url.startsWith(https)){
            openUrlIntent(url);
            return;
        }

        writeDialogInvalidURLFormat();
    }

    private void openUrlIntent(String url){
        final Uri uri = Uri.parse(url);

        if(uri == null){
            Logging.error("OpenUrl intent: Invalid url format");
            writeDialogInvalidURLFormat();
            return;
        }

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // Application context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Logging.error("There is not activity which can handle this file.");

                    ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.intentOpenUrlMissingApplicationTitle),
                            Resources.obtainStringResource(R.string.intentOpenUrlMissingApplicationMessage));
                }
            }
        });
    }

    private void writeDialogInvalidURLFormat(){
        ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.intentOpenUrlInvalidURLTitle),
                Resources.obtainStringResource(R.string.intentOpenUrlInvalidURLMessage));
    }
}
