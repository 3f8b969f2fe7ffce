/*
 * Loads the JSON settings and keeps them as the current settings for the library. Loading picks
 * the debug asset in project debug mode, falls back to the normal asset, and applies the module
 * rules from settings-update.json. If the settings hold a public key, a private copy stored by an
 * earlier write replaces them, after the same rules are applied to it and it is written back.
 * Later calls can merge received module settings into the current ones or delete the private copy
 * and reload. Every write makes the written data current and persists it for the next start.
 */
package de.wellavel.wallaby.android_lib.settings;

import android.content.Context;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.settings.parts.StyleSettings;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.SignatureHelper;

import java.util.Iterator;

import org.json.JSONException;

public class SettingsStore {
    private static final String SETTINGS_JSON_DEBUG = "settings-debug.json";
    private static final String SETTINGS_JSON = "settings.json";
    private static final String SETTINGS_UPDATE_JSON = "settings-update.json";
    private static final String MODULES = "modules";

    private final Context context;
    private JsonData settingsJson;
    /**
     * Built once on first request; neither load nor a write clears it.
     */
    private StyleSettings styleSettings = null;

    public SettingsStore(Context context) {
        this.context = context;
        load();
    }

    /**
     * Reads the bundled settings and applies settings-update.json; when a signature key is
     * configured, a stored private copy replaces them.
     */
    private void load() {
        // Cleared first because load runs again after the private copy is deleted.
        settingsJson = null;
        // In debug mode the debug asset wins; if it is missing or invalid, the normal asset is
        // read instead.
        if (BaseApplication.hasProjectDebugMode(context)) {
            Logging.info("Use settings file: " + SETTINGS_JSON_DEBUG);
            settingsJson = readSettingFile(SETTINGS_JSON_DEBUG);
        }
        if (settingsJson == null) {
            Logging.info("Use settings file: " + SETTINGS_JSON);
            settingsJson = readSettingFile(SETTINGS_JSON);
        }
        if (settingsJson == null) {
            Logging.error("No setting " + SETTINGS_JSON + " file defined.");
            // Without any readable settings the app shows an error and closes, and settingsJson
            // stays null.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode7);
            return;
        }
        // The update rules are applied to the bundled settings before any private copy is
        // considered.
        handleSettingsModuleUpdates(settingsJson);

        if (settingsJson != null) {
            if (SignatureHelper.readPublicKey(settingsJson) != null) {
                // only check for private settings file if the signature key is defined
                JsonData privateSettingsJson = readPrivateSettingFile();
                if (privateSettingsJson != null) {
                    Logging.info("Private " + SETTINGS_JSON + " loaded.");
                    // The private copy gets the same update rules and is written back, so the
                    // stored copy always reflects the current update file; the write also makes it
                    // current.
                    handleSettingsModuleUpdates(privateSettingsJson);
                    writePrivateSettingsFile(privateSettingsJson);
                    settingsJson = privateSettingsJson;
                }
            }
        }
    }

    public JsonData getSettingsJson() {
        return settingsJson;
    }

    /**
     * Built on the first call from the settings current at that moment, then reused.
     */
    public StyleSettings getStyleSettings() {
        if (styleSettings != null) {
            return styleSettings;
        }
        styleSettings = new StyleSettings(settingsJson);
        return styleSettings;
    }

    /**
     * Checks the signature of the settings string against the public key from SignatureHelper and
     * parses the content it returns. Returns null when validation yields no content or that
     * content is not valid JSON. The result is only returned, not stored.
     */
    public static JsonData validateSettings(String settings, String signature) {
        String content = SignatureHelper.validateSettings(SignatureHelper.readPublicKey(), settings, signature);
        if (content == null) {
            Logging.error("Validation unsuccessful.");
            return null;
        }
        try {
            JsonData result = new JsonData(content);
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Validation successful.");
            }
            return result;
        } catch (JSONException ignored) {
            Logging.error("Invalid Json.");
            return null;
        }
    }

    public JsonData obtainSettingsModules() {
        // Requires loaded settings; settingsJson is null when no settings asset could be read.
        return settingsJson.obtainDictionaryWithPath(MODULES);
    }

    /**
     * The written settings are the settings from now on, as they are on the next start.
     */
    public void writePrivateSettingsFile(JsonData settings) {
        // Assigned before writing, so the new settings are current even if the write fails, though
        // they are then gone on the next start.
        settingsJson = settings;
        // Stored under the same name as the bundled asset but in the library's private area, which
        // is where readPrivateSettingFile looks.
        if (!BaseApplication.getFileHandler().write(settings.toString(), SETTINGS_JSON, FileHandler.WALLABY_LIB | FileHandler.PRIVATES, FileHandler.TOUCH)) {
            Logging.error("Could not write private cache file.");
        }
    }

    /**
     * The bundled settings are the settings from now on, as they are on the next start.
     */
    public boolean deletePrivateSettingsFile() {
        boolean deleted = BaseApplication.getFileHandler().delete(SETTINGS_JSON, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
        // Reloading rebuilds the settings from the assets; if the delete failed, load finds the
        // private copy again and uses it.
        load();
        return deleted;
    }

    /**
     * Merges the received modules dictionary into the current one, drops top-level module keys
     * whose value is JSON null and persists the whole settings. Returns false if either side lacks
     * a modules object or the merge throws.
     */
    public boolean mergeAndSaveSettings(JsonData receivedSettings) {
        try {
            JsonData currentSettingsModules = settingsJson.obtainDictionary(MODULES);
            JsonData receivedSettingsModules = receivedSettings.obtainDictionary(MODULES);
            if (currentSettingsModules == null || receivedSettingsModules == null) {
                Logging.error("Merge failed. Missing module object.");
                return false;
            }
            currentSettingsModules.merge(receivedSettingsModules);
            // remove properties with null
            removeNullEntries(currentSettingsModules);

            writePrivateSettingsFile(settingsJson);
            return true;
        } catch (JSONException ex) {
            Logging.error("Merge settings failed.");
            return false;
        }
    }

    /**
     * Only the top-level keys are checked: {a:{x:null}, b:null} becomes {a:{x:null}}. Removal goes
     * through the key iterator so the loop stays valid while entries are deleted.
     */
    private void removeNullEntries(JsonData jsonData) {
        Iterator<String> iter = jsonData.getRoot().keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (jsonData.getRoot().isNull(key)) {
                iter.remove();
            }
        }
    }

    /**
     * Returns null both when no private file exists and when it holds invalid JSON; in both cases
     * load keeps the bundled settings.
     */
    private static JsonData readPrivateSettingFile() {
        try {
            String jsonString = BaseApplication.getFileHandler().readContent(SETTINGS_JSON, FileHandler.WALLABY_LIB | FileHandler.PRIVATES);
            if (jsonString == null) {
                return null;
            }
            return new JsonData(jsonString);
        } catch (JSONException ignored) {
            Logging.error("Invalid private settings file.");
        }
        return null;
    }

    /**
     * Reads from the app assets and returns null for a missing file or invalid JSON, which lets
     * load fall back to the next candidate.
     */
    private static JsonData readSettingFile(String filename) {
        try {
            String jsonString = BaseApplication.getFileHandler().readContent(filename, FileHandler.ASSETS);
            if (jsonString == null) {
                Logging.error("Could not read settingsJson file: \"" + filename + "\"");
                return null;
            }
            return new JsonData(jsonString);
        } catch (JSONException ignored) {
            Logging.error("Invalid settingsJson in: \"" + filename + "\"");
        }
        return null;
    }

    /**
     * Keeps only the modules named under must or optional, and a must entry overwrites any module
     * of the same name. Example: modules {A, B, C} with must {A2, D} and optional {B} become {A2,
     * B, D}; C is removed. The parameter shadows the field, so the rules act on whichever settings
     * are passed.
     */
    private void handleSettingsModuleUpdates(JsonData settingsJson) {
        JsonData settingsUpdate = readSettingsUpdateFile();
        if (settingsUpdate == null) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("No " + SETTINGS_UPDATE_JSON + " available");
            }
            return;
        }
        // Handle updates. Add "must" modules and remove not more configured "optional" modules.
        JsonData settingsModules = settingsJson.obtainDictionary(MODULES);
        JsonData updateMust = settingsUpdate.obtainNonEmptyDictionaryWithPath(MODULES + ".must");
        JsonData updateOptional = settingsUpdate.obtainNonEmptyDictionaryWithPath(MODULES + ".optional");

        // Must modules are added before the removal pass, so newly added ones survive it. Module
        // names may be full class names, so they are literal keys, not dotted paths.
        for (String moduleName : updateMust.obtainNames().toStringList()) {
            try {
                settingsModules.getRoot().put(moduleName, updateMust.getRoot().get(moduleName));
            } catch (JSONException e) {
                Logging.error("Invalid module update: " + moduleName);
            }
        }

        // The name list is taken before the removal pass, so removing entries does not disturb the
        // loop.
        for (String moduleName : settingsModules.obtainNames().toStringList()) {
            JsonData mustUpdate = updateMust.obtainDictionary(moduleName);
            JsonData optionalUpdate = updateOptional.obtainDictionary(moduleName);
            if (mustUpdate == null && optionalUpdate == null) {
                settingsModules.getRoot().remove(moduleName);
            }
        }
    }

    /**
     * A missing update file only means that load applies no module rules; the settings stay as
     * read.
     */
    private static JsonData readSettingsUpdateFile() {
        try {
            String jsonString = BaseApplication.getFileHandler().readContent(SETTINGS_UPDATE_JSON, FileHandler.ASSETS);
            if (jsonString == null) {
                Logging.error("Could not read settingsJson file: \"" + SETTINGS_UPDATE_JSON + "\"");
                return null;
            }
            return new JsonData(jsonString);
        } catch (JSONException ignored) {
            Logging.error("Invalid settingsJson in: \"" + SETTINGS_UPDATE_JSON + "\"");
        }
        return null;
    }
}
