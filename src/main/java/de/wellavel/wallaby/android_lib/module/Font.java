/*
 * Installs a process-wide ViewPump interceptor so Calligraphy applies the font named in the
 * "default" style setting to inflated views.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class Font extends MessageModule {

    private static final String FONT = "font";
    private static final String DEFAULT = "default";

    private static final String FONTS_PATH = "fonts/";

    public Font(Application application, ModuleManager moduleManager, JsonData config) {
        super(application, moduleManager, config);
        // Without a default style, no interceptor is installed. With a style but no font value,
        // ViewPump is still set up with a config that has no default font. The font value is
        // relative to fonts/, which Calligraphy resolves against the app's assets.
        JsonData style = BaseApplication.getSettingsStore().getStyleSettings().obtainStyleSetting(DEFAULT);
        if (style != null) {
            CalligraphyConfig.Builder calligraphyConfigBuilder = new CalligraphyConfig.Builder();

            String fontPath = style.obtainStringWithPath(FONT);
            if (fontPath != null) {
                calligraphyConfigBuilder.setDefaultFontPath(FONTS_PATH + fontPath).setFontAttrId(R.attr.fontPath);
            }
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(
                            new CalligraphyInterceptor(calligraphyConfigBuilder.build())
                    ).build()
            );
        }
    }
}
