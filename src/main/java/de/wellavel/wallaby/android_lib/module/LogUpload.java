/*
 * On each "applicationResume" or "tick" message, once the configured url matches Android's web-url
 * pattern, one of the files returned by Logging.listLastLogFiles is chosen, zipped into a logs
 * subfolder and sent by HTTP PUT to the url with the zip's name appended. Basic auth is added when
 * both credentials are configured. The uploading flag is set on the UI thread just before
 * uploadFile and cleared on every exit path of uploadFile and in both HTTP callbacks. A successful
 * upload deletes both the log and its zip, while a failed one keeps them, so a later message may
 * pick the same log again.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.util.Patterns;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.ZippedData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;
import java.util.Set;

/**
 * Access to file system and network.
 */
public class LogUpload extends MessageModule {
    /**
     * Subfolder of the LOGS area where zips are staged before upload; each zip keeps its log's
     * base name.
     */
    private static final String LOG_UPLOAD_ZIPPED_FOLDER = "logsUploadZipped";

    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    /**
     * All three values are read once in the constructor; a null url makes every later message log
     * an error and return.
     */
    private final String url;
    private String username;
    private String password;

    /**
     * Set when an upload starts. Cleared on each early return inside uploadFile and in both HTTP
     * callbacks, so at most one zip and upload run at a time.
     */
    private boolean uploading = false;


    public LogUpload(Application application, ModuleManager moduleManager, JsonData params) {
        super(application, moduleManager, params);
        this.url = params.obtainStringWithPath(URL);
        this.username = params.obtainStringWithPath(USERNAME);
        this.password = params.obtainStringWithPath(PASSWORD);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        // Both keys start the same upload attempt, since message never looks at the key.
        set.add("applicationResume");
        set.add("tick");

        return super.messageKeys(set);
    }

    @Override
    public void message(String key, JsonData params) {
        super.message(key, params);

        // Checked before the url checks, so messages that arrive during an upload return without
        // logging.
        if (uploading){
            return;
        }

        if(url == null){
            Logging.error("Could not upload log. No url set.");
            return;
        }

        // The match must cover the whole string, because matches() is used and not find().
        if(!Patterns.WEB_URL.matcher(url).matches()){
            Logging.error("Could not upoad log. Invalid url.");
            return;
        }

        // File selection and setting the flag happen on the UI thread, so uploadFile also starts
        // there; only the HTTP request itself runs asynchronously.
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                File[] logs = Logging.listLastLogFiles();

                if(logs == null || logs.length == 0) {

                    if (Logging.hasInfoLogLevel()) {
                        Logging.info("No log files to upload available.");
                    }

                    return;
                }

                int index;

                // Random.nextInt(n) returns 0 to n-1, so with three files index is 0, 1 or 2; a
                // single file skips creating a Random.
                if (logs.length == 1) {
                    index = 0;
                } else {
                    Random random = new Random();
                    index = random.nextInt(logs.length);
                }

                // Set only once there is a file to upload; every end of the upload clears it.
                uploading = true;
                uploadFile(logs[index], username, password);
            }
        });
    }

    private void uploadFile(final File logFile, String username, String password){
        if (Logging.hasInfoLogLevel()) {
            Logging.info("Start defalting log file: " + logFile.getName() + " for upload to: " + url);
        }

        if(!logFile.exists()){
            Logging.error("Could not read log file");
            uploading = false;
            return;
        }

        // The regex only replaces a ".log" at the very end: "app.log" becomes "app.zip", while
        // "app.log.1" keeps its name unchanged.
        String logFileZippedName = logFile.getName().replaceAll("\\.log$", ".zip");
        // CREATE_PATH is passed so the staging folder exists before the zip is written into it.
        final File logFileZipped = BaseApplication.getFileHandler().load(
                FileHandler.joinPath(LOG_UPLOAD_ZIPPED_FOLDER, logFileZippedName),
                FileHandler.LOGS,
                FileHandler.CREATE_PATH);

        // A false result from deflateZipFile and a zip file that does not exist afterwards are
        // both treated as failure, and each clears the flag so the next message can retry.
        if (!ZippedData.deflateZipFile(logFileZipped, new File[]{logFile})) {
            Logging.error("Could not get deflate log file.");
            uploading = false;
            return;
        }

        if (!logFileZipped.exists()) {
            Logging.error("Could not get deflate log file.");
            uploading = false;
            return;
        }

        // Log upload
        RequestParams requestParams = new RequestParams();

        try {
            // RequestParams.put with a File throws FileNotFoundException when the file cannot be
            // found, which ends the attempt and clears the flag.
            requestParams.put("logFile", logFileZipped);
        } catch (FileNotFoundException e) {
            Logging.info("No log file to upload.");
            uploading = false;
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Credentials are only sent when both are non-null; with either missing the request goes
        // out without auth.
        if (username != null && password != null) {
            client.setBasicAuth(username, password);
        }

        client.setTimeout(30 * 1000); //Wait maximum 30 seconds.

        final String finalUrl = url + logFileZipped.getName();
        client.put(finalUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a successful response removes the original log and its zip; the results of
                // delete are not checked.
                Logging.debug("Log file uploaded. Delete log file: " + logFile.getName());
                logFile.delete();
                logFileZipped.delete();
                uploading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Both files stay on disk, so a later tick or resume can choose this log again.
                Logging.debug("Log upload failed: " + logFile.getName());
                uploading = false;
            }
        });
    }
}
