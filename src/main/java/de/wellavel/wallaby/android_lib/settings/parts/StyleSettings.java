/*
 * Holds the "styles" dictionary of a settings object, taken once at construction, and looks up one
 * named style in it by path.
 */
package de.wellavel.wallaby.android_lib.settings.parts;

import de.wellavel.wallaby.android_lib.json.JsonData;

public class StyleSettings {
    private static final String STYLE_PATH = "styles";
    private JsonData settings;

    public StyleSettings(JsonData settings) {
        this.settings = settings.obtainNonEmptyDictionaryWithPath(STYLE_PATH);
    }

    public JsonData obtainStyleSetting(String name) {
        return settings.obtainDictionaryWithPath(name);
    }

}
