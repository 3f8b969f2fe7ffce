/*
 * Downloads a zip archive, checks it against a signature and unpacks it into a folder, all driven
 * by a "fetchAndUnpack" message with url, signature and destinationFolder. The archive is saved to
 * a fixed cache file, and the downloader's callbacks decide the outcome. An invalid signature, a
 * failed unpack or a failed download each send "fetchAndUnpackFailed", while a verified and
 * unpacked archive sends "fetchAndUnpackFinished". Unpacking happens only after the signature
 * check has passed.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.ZippedData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.SignatureHelper;
import de.wellavel.wallaby.android_lib.utils.SimpleDownloader;

import java.io.File;
import java.util.Set;

public class FetchAndUnpack extends MessageModule {
    private static final String URL = "url";
    /**
     * Fixed cache file name, so every request writes its download to the same file.
     */
    private static final String DOWNLOAD_FILE = "fetchAndUnpack.zip";
    private static final String SIGNATURE = "signature";
    private static final String DESTINATION_FOLDER = "destinationFolder";

    public FetchAndUnpack(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("fetchAndUnpack");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String key, JsonData msg) {
        if (key.equals("fetchAndUnpack")) {
            handleFetchAndUnpack(msg);
        }
    }

    /**
     * All three parameters are required; the first missing one is logged, and then neither a
     * download nor a result message follows.
     */
    private void handleFetchAndUnpack(JsonData msg) {
        String url = msg.obtainStringWithPath(URL);
        if (url == null) {
            Logging.missingParameter(URL);
        } else {
            String signature = msg.obtainStringWithPath(SIGNATURE);
            if (signature == null) {
                Logging.missingParameter(SIGNATURE);
            } else {
                String destinationFolder = msg.obtainStringWithPath(DESTINATION_FOLDER);
                if (destinationFolder == null) {
                    Logging.missingParameter(DESTINATION_FOLDER);
                } else {
                    handleFetchAndUnpack(url, signature, destinationFolder);
                }
            }
        }
    }

    private void handleFetchAndUnpack(final String url, String signature, String destinationFolder) {
        // Final copies so the anonymous listener can use them after this method has returned.
        final String finalSignature = signature;
        final String finalDestinationFolder = destinationFolder;
        SimpleDownloader simpleDownloader = new SimpleDownloader(new SimpleDownloader.IListener() {
            @Override
            public void downloadFinished(File file) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("File download finished. Checking signature...");
                }

                // The downloaded file is checked against the given signature with the public key
                // read by SignatureHelper; nothing is unpacked unless this succeeds.
                if (!SignatureHelper.validateFile(SignatureHelper.readPublicKey(), file, finalSignature)) {
                    Logging.warn("Invalid file signature.");

                    moduleManager.sendMessage("fetchAndUnpackFailed");
                } else {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Signature valid.");
                    }

                    // inflateZipFile reports success as a boolean, which selects the finished or
                    // the failed message.
                    if (ZippedData.inflateZipFile(file, finalDestinationFolder)) {
                        if (Logging.hasDebugLogLevel()) {
                            Logging.debug("Unpacking successful.");
                        }

                        moduleManager.sendMessage("fetchAndUnpackFinished");
                    } else {
                        Logging.error("Unpacking unsuccessful.");

                        moduleManager.sendMessage("fetchAndUnpackFailed");
                    }
                }
            }

            @Override
            public void downloadFailed() {
                Logging.error("Download failed.");

                moduleManager.sendMessage("fetchAndUnpackFailed");
            }
        });

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Start downloading file...");
        }

        // The zip is downloaded to the cache and unpacked from there into the destination folder.
        simpleDownloader.execute(url, BaseApplication.getFileHandler().load(DOWNLOAD_FILE, FileHandler.CACHE).getAbsolutePath());
    }
}
