/*
 * Points the WebView at a bundled frontend HTML page instead of a remote server. The constructor
 * chooses the page from the configured backend folder, the device language (with English as
 * fallback) and the minified setting, and stores its asset URL. obtainFrontendPath adds the
 * embedded flag, the device id and the authentication token as extra query parameters to that
 * stored URL.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket;

import android.app.Application;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.WebSocket;

import java.util.Set;

public class WebViewWebSocket extends WebSocket {

    private static final String ASSETS_FOLDER = "file:///android_asset/";
    private static final String EMPTY = "";
    private static final String RESET_SESSION = "?resetSession=true";
    private static final String HTML = ".html";
    private static final String FRONTEND = "/frontend";
    private static final String EN = "en";
    private static final String MINIFIED_APPENDIX = "-min";
    private static final String TEMPLATES = "templates";
    private static final String BACKEND_FOLDER = "backendFolder";
    private static final String MINIFIED = "minified";
    private static final boolean DEFAULT_MINIFIED = true;
    /**
     * Subfolder of the app assets that holds the templates folder.
     */
    private String backendFolder;
    /**
     * Asset URL built once in the constructor, with its query string already started.
     */
    private String webViewPath;

    public WebViewWebSocket(Application application, ModuleManager moduleManager, JsonData jsonData) throws MessageModule.InvalidModuleSettingsException {
        super(application, moduleManager, jsonData);

        // Set backendFolder, empty by default.
        backendFolder = jsonData.obtainNonEmptyStringWithPath(BACKEND_FOLDER, EMPTY);

        // Obtain system language.
        String locale = application.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        // Each entry under templates is taken as a language code, so a device language counts as
        // supported only if a folder of that name exists.
        Set<String> locales = BaseApplication.getFileHandler().listAsSet(FileHandler.joinPath(backendFolder, TEMPLATES), FileHandler.ASSETS);

        // Returning here leaves webViewPath null after the error is shown.
        if (locales == null) {
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode46);
            return;
        }

        // Default to english.
        if (!locales.contains(locale)) {
            // For example, a device set to "fr" with only "de" and "en" folders gets the English
            // page.
            locale = EN;
        }

        // Check if minified (assets).
        boolean minified = settings.obtainNonEmptyBooleanWithPath(MINIFIED, DEFAULT_MINIFIED);

        // Generate path.
        webViewPath = this.createLocalBackendPath(backendFolder, minified, locale, FRONTEND);
    }

    @Override
    public String obtainFrontendPath() {
        // Parameters start with "&" because webViewPath already ends in "?resetSession=true"; each
        // optional value is added only when it is not null.
        StringBuffer buffer = new StringBuffer();
        buffer.append(webViewPath);
        buffer.append("&embedded=android");    // Show frontend in embedded mode.

        // Add device id (called edid to avoid conflicts).
        if (BaseApplication.obtainDeviceId() != null) {
            buffer.append("&edid=");
            buffer.append(BaseApplication.obtainDeviceId());
        }

        if (this.getAuthenticationToken() != null) {
            buffer.append("&authToken=");
            buffer.append(this.getAuthenticationToken());
        }

        return buffer.toString();
    }

    private String createLocalBackendPath(String backendFolder, boolean minified, String locale, String frontendFolder) {
        String minifiedData = minified ? MINIFIED_APPENDIX : EMPTY;
        return new StringBuffer()
                .append(ASSETS_FOLDER)
                .append(backendFolder).append('/').append(TEMPLATES).append('/').append(locale).append(frontendFolder).append(minifiedData).append(HTML).append(RESET_SESSION).toString();
    }
}
