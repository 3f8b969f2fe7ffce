/*
 * Static helper for looking up the running application's Android resources by name or through
 * styled attributes. Names become numeric ids via getIdentifier against the application's package.
 * The overwritable lookups try a name with the "__overwrite__" prefix before one with the
 * "__default__" prefix, and the fallbackable lookup tries the plain name before one with the
 * "__fallback__" prefix. The attribute readers resolve a TypedArray, read one index and recycle
 * it; on a read failure they log, show the unexpected-error message and close the app. init must
 * run before any method that relies on the shared application or font cache.
 */
package de.wellavel.wallaby.android_lib.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.HashMap;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class Resources {

    private static final String layoutFolder = "layout";
    private static final String animFolder = "anim";
    private static final String drawFolder = "drawable";
    private static final String mipMapType = "mipmap";
    private static final String fontRoot = "fonts/";
    private static final String fontExtension = ".ttf";
    /**
     * Typefaces already loaded, keyed by the name given to obtainFontByName; replaced by an empty
     * map on every init call.
     */
    private static HashMap<String, Typeface> fonts;
    /**
     * Application whose resources, assets and package name back every lookup that takes no
     * Context; null until init runs.
     */
    private static Application application;
    /**
     * The overwrite and default prefixes are tried in that order by the overwritable lookups, the
     * fallback prefix after the plain name, and the style prefix by obtainStyleDrawable.
     */
    private static final String prefixOverwrite = "__overwrite__";
    private static final String prefixDefault = "__default__";
    private static final String prefixFallback = "__fallback__";
    private static final String prefixStyle = "__style__";
    private static final String styleType = "style";

    private Resources() {

    }

    /**
     * Must be called before the other methods that use the application; calling it again replaces
     * the application and empties the font cache.
     */
    public static void init(Application applicationArg) {
        application = applicationArg;
        fonts = new HashMap<>();
    }

    public static View obtainViewByIdString(Activity activity, String idString) {
        // getIdentifier gives 0 when the activity's package declares no id with that name, so a
        // missing id returns null without calling findViewById.
        int viewId = activity.getResources().getIdentifier(idString, "id", activity.getPackageName());
        if (viewId == 0) {
            return null;
        }
        return activity.findViewById(viewId);
    }

    public static String obtainStringResource(int resId) {
        return application.getResources().getString(resId);
    }

    /**
     * Loads from assets under fonts/ with a .ttf extension, so "Title" reads "fonts/Title.ttf";
     * later calls with the same name return the cached Typeface.
     */
    public static Typeface obtainFontByName(String fontName) {
        Typeface font = fonts.get(fontName);
        if (font != null) {
            return font;
        }
        font = Typeface.createFromAsset(application.getAssets(), fontRoot + fontName + fontExtension);
        // Only non-null results are stored, so a null load is attempted again on the next call.
        if (font != null) fonts.put(fontName, font);
        return font;
    }

    public static Drawable obtainDrawable(int identifier) {
        return ContextCompat.getDrawable(application, identifier);
    }

    /**
     * An unknown name resolves to id 0, which makes the drawable lookup throw NotFoundException;
     * that exception is turned into null here.
     */
    public static Drawable obtainDrawable(String name) {
        try {
            return ContextCompat.getDrawable(application, obtainDrawableIdentifierByXmlName(name));
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The id comes from obtainOverwritableDrawableId; nothing is caught, so when neither prefixed
     * name exists the lookup with id 0 throws to the caller.
     */
    public static Drawable obtainOverwritableDrawable(String name) {
        return ContextCompat.getDrawable(application, obtainOverwritableDrawableId(name));
    }

    /**
     * Style drawables are ordinary drawables carrying the style prefix, e.g. "button" reads
     * "__style__button", and give null when absent.
     */
    public static Drawable obtainStyleDrawable(String name) {
        return obtainDrawable(prefixStyle + name);
    }

    /**
     * The overloads without a Context read against the application's theme; this one uses 0 as the
     * default.
     */
    public static int obtainResourceId(AttributeSet attrs, int[] themeAttrs, int index) {
        return obtainResourceId(application, attrs, themeAttrs, index, 0);
    }

    public static int obtainResourceId(AttributeSet attrs, int[] themeAttrs, int index, int defaultValue) {
        return obtainResourceId(application, attrs, themeAttrs, index, defaultValue);
    }

    /**
     * Resolves attrs against the context's theme with no default style attribute or resource.
     * defaultValue is reused to hold the result, so it comes back unchanged when context or attrs
     * is null, when the attribute is unset, or when the read throws after the error screen is
     * triggered.
     */
    public static int obtainResourceId(Context context, AttributeSet attrs, int[] themeAttrs, int index, int defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attrs == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        // index is a position in themeAttrs, not an attribute id: with themeAttrs {a, b}, index 1
        // reads b.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, themeAttrs, 0, 0);
        try {
            defaultValue = ta.getResourceId(index, defaultValue);
        } catch (RuntimeException e) {
            Logging.error("Failed to get resource id...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode33);
        } finally {
            // Recycling in finally returns the TypedArray whether the read succeeded or threw.
            ta.recycle();
        }
        return defaultValue;
    }

    public static int obtainDimensionPixels(AttributeSet attrs, int[] themeAttrs, int index, int defaultValue) {
        return obtainDimensionPixels(application, attrs, themeAttrs, index, defaultValue);
    }

    /**
     * Same guard, read and recycle flow as obtainResourceId, but converts a dimension to whole
     * pixels, so 16dp on a density 2 screen gives 32.
     */
    public static int obtainDimensionPixels(Context context, AttributeSet attrs, int[] themeAttrs, int index, int defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attrs == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, themeAttrs, 0, 0);
        try {
            defaultValue = ta.getDimensionPixelSize(index, defaultValue);
        } catch (RuntimeException e) {
            Logging.error("Failed to get dimension pixels...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode33);
        } finally {
            ta.recycle();
        }
        return defaultValue;
    }

    public static int obtainIntAttr(AttributeSet attributeSet, int[] attrs, int index, int defaultValue) {
        return obtainIntAttr(application, attributeSet, attrs, index, defaultValue);
    }

    /**
     * The return inside try still runs the finally block, so the array is recycled before the
     * value leaves.
     */
    public static int obtainIntAttr(Context context, AttributeSet attributeSet, int[] attrs, int index, int defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attributeSet == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
        try {
            defaultValue = ta.getInt(index, defaultValue);
            return defaultValue;
        } catch (RuntimeException e) {
            Logging.error("Failed to get float...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode32);
        } finally {
            ta.recycle();
        }
        // Reached only when the read threw, because a successful read returns from inside try.
        return defaultValue;
    }

    public static float obtainFloatAttr(AttributeSet attributeSet, int[] attrs, int index, float defaultValue) {
        return obtainFloatAttr(application, attributeSet, attrs, index, defaultValue);
    }

    /**
     * Same flow as obtainIntAttr for float values; the trailing return is likewise reached only
     * after a failed read.
     */
    public static float obtainFloatAttr(Context context, AttributeSet attributeSet, int[] attrs, int index, float defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attributeSet == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
        try {
            defaultValue = ta.getFloat(index, defaultValue);
            return defaultValue;
        } catch (RuntimeException e) {
            Logging.error("Failed to get float...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode32);
        } finally {
            ta.recycle();
        }
        return defaultValue;
    }

    public static int obtainColorAttr(AttributeSet attributeSet, int[] attrs, int index, int defaultValue) {
        return obtainColorAttr(application, attributeSet, attrs, index, defaultValue);
    }

    /**
     * Colors come back as packed ARGB ints, e.g. #FF0000 reads as 0xFFFF0000.
     */
    public static int obtainColorAttr(Context context, AttributeSet attributeSet, int[] attrs, int index, int defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attributeSet == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
        try {
            defaultValue = ta.getColor(index, defaultValue);
            return defaultValue;
        } catch (RuntimeException e) {
            Logging.error("Failed to get color attrs...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode34);
        } finally {
            ta.recycle();
        }
        return defaultValue;
    }

    public static String obtainStringAttr(AttributeSet attributeSet, int[] attrs, int index) {
        return obtainStringAttr(application, attributeSet, attrs, index);
    }

    /**
     * There is no default here: null comes back for a null context or attribute set, an unset
     * attribute, or a failed read.
     */
    public static String obtainStringAttr(Context context, AttributeSet attributeSet, int[] attrs, int index) {
        if (context == null) {
            Logging.error("Context is null.");
            return null;
        }
        if (attributeSet == null) {
            Logging.error("AttributeSet is null.");
            return null;
        }
        String result = null;
        TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
        try {
            result = ta.getString(index);
        } catch (RuntimeException e) {
            Logging.error("Failed to get string attrs...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode34);
        } finally {
            ta.recycle();
        }
        return result;
    }

    public static boolean obtainBooleanAttr(AttributeSet attributeSet, int[] attrs, int index, boolean defaultValue) {
        return obtainBooleanAttr(application, attributeSet, attrs, index, defaultValue);
    }

    /**
     * Same guard, read and recycle flow for boolean attributes; defaultValue is overwritten by a
     * successful read.
     */
    public static boolean obtainBooleanAttr(Context context, AttributeSet attributeSet, int[] attrs, int index, boolean defaultValue) {
        if (context == null) {
            Logging.error("Context is null.");
            return defaultValue;
        }
        if (attributeSet == null) {
            Logging.error("AttributeSet is null.");
            return defaultValue;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
        try {
            defaultValue = ta.getBoolean(index, defaultValue);
        } catch (RuntimeException e) {
            Logging.error("Failed to get resource id...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode35);
        } finally {
            ta.recycle();
        }
        return defaultValue;
    }

    /**
     * Wraps one framework attribute constant in a one-element array, so its value always sits at
     * index 0. It uses the context's own obtainStyledAttributes rather than the theme, and context
     * must not be null since it is used directly.
     */
    public static boolean obtainAndroidBooleanAttr(Context context, AttributeSet attr, int attrConstant, boolean defValue) {
        TypedArray ta = context.obtainStyledAttributes(attr, new int[]{attrConstant});
        try {
            return ta.getBoolean(0, defValue);
        } catch (RuntimeException e) {
            Logging.error("Failed to get android boolean attr...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode36);
        } finally {
            if (ta != null) ta.recycle();
        }
        return defValue;
    }

    /**
     * Same single-attribute read as obtainAndroidBooleanAttr for a dimension in pixels, with 0 as
     * both the unset default and the result after a failed read.
     */
    public static int obtainAndroidDimensionPixelSize(Context context, AttributeSet attr, int attrConstant) {
        TypedArray ta = context.obtainStyledAttributes(attr, new int[]{attrConstant});
        try {
            return ta.getDimensionPixelSize(0, 0);
        } catch (RuntimeException e) {
            Logging.error("Failed to get android boolean attr...");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode36);
        } finally {
            if (ta != null) ta.recycle();
        }
        return 0;
    }

    /**
     * The layout name is the activity's lowercased simple class name, so MainActivity tries
     * "__overwrite__mainactivity" then "__default__mainactivity", giving 0 when neither exists.
     */
    public static int obtainActivityContainerLayoutId(Activity activity) {
        return obtainOverwritableLayoutId(activity.getClass().getSimpleName().toLowerCase(), 0);
    }

    /**
     * Gives the overwrite-prefixed drawable id if present, else the default-prefixed one, else 0;
     * the name is used as given, unlike the anim lookup which lowercases it.
     */
    public static int obtainOverwritableDrawableId(String name) {
        int drawId = obtainDrawableIdentifierByXmlName(prefixOverwrite + name);
        if (drawId != 0) return drawId;
        else {
            return obtainDrawableIdentifierByXmlName(prefixDefault + name);
        }
    }

    public static int obtainOverwritableLayoutId(String layoutName) {
        return obtainOverwritableLayoutId(layoutName, 0);
    }

    /**
     * With fallbackId 0 the result is the overwrite id, else the default id, else 0. With a
     * nonzero fallbackId the default layout is never consulted: when no overwrite exists,
     * fallbackId is returned with a warning.
     */
    public static int obtainOverwritableLayoutId(String layoutName, int fallbackId) {
        int layoutId = obtainLayoutIdentifierByXmlName(prefixOverwrite + layoutName);
        if (layoutId != 0) return layoutId;
        else if (fallbackId == 0) {
            return obtainLayoutIdentifierByXmlName(prefixDefault + layoutName);
        } else {
            Logging.warn("Could not get '" + layoutName + "' layout id. Use hard reference.");
            return fallbackId;
        }
    }

    public static int obtainOverwritableAnimId(String name) {
        // Lowercased before prefixing, so "FadeIn" tries "__overwrite__fadein" then
        // "__default__fadein".
        name = name.toLowerCase();
        int id = obtainAnimIdentifierByXmlName(prefixOverwrite + name);
        if (id != 0) return id;
        else {
            return obtainAnimIdentifierByXmlName(prefixDefault + name);
        }
    }

    /**
     * Get a fallbackable layout id.
     */
    public static int obtainFallbackableLayoutIdentifier(String layoutName) {
        // Reverses the overwrite order: the plain name wins and the fallback-prefixed one is used
        // only when it is missing, e.g. "menu.main" tries "menu_main" then
        // "__fallback__menu_main".
        layoutName = replaceInvalidLayoutNameChars(layoutName);
        int layoutId = obtainLayoutIdentifierByXmlName(layoutName);
        if (layoutId != 0) return layoutId; else {
            return obtainLayoutIdentifierByXmlName(prefixFallback + layoutName);
        }
    }

    /**
     * Get layout identifier by XML file name. Dots are replaced with _ and slashes with __,
     * and the name is lowercased.
     */
    public static int obtainLayoutIdentifier(String xmlLayoutName) {
        xmlLayoutName = replaceInvalidLayoutNameChars(xmlLayoutName);
        return obtainLayoutIdentifierByXmlName(xmlLayoutName);
    }

    /**
     * Gather ones style id.
     */
    public static int obtainStyleIdentifier(String styleXMLName) {
        styleXMLName = replaceInvalidLayoutNameChars(styleXMLName);
        return obtainStyleIdentifierByXMLName(styleXMLName);
    }

    /**
     * Obtain mipmap id identifier.
     */
    public static int obtainMipMapIdentifier(String mipmapIdentifierWithPackageNameAndFileExt) {
        // Strips only the last extension before sanitizing, e.g. "app/icon.png" becomes "app/icon"
        // and then "app__icon"; without a dot the whole string is kept.
        int extLocationIndex = mipmapIdentifierWithPackageNameAndFileExt.lastIndexOf('.');
        String identifierWithoutFileExt = extLocationIndex > -1 ?
            mipmapIdentifierWithPackageNameAndFileExt.substring(0, extLocationIndex) : mipmapIdentifierWithPackageNameAndFileExt;
        mipmapIdentifierWithPackageNameAndFileExt = replaceInvalidLayoutNameChars(identifierWithoutFileExt);
        return application.getResources().getIdentifier(mipmapIdentifierWithPackageNameAndFileExt, mipMapType, application.getPackageName());
    }

    /**
     * Each private lookup queries the application's package for one resource type and returns 0
     * when no resource of that type has the name.
     */
    private static int obtainDrawableIdentifierByXmlName(String xmlName) {
        return application.getResources().getIdentifier(xmlName, drawFolder, application.getPackageName());
    }

    private static int obtainLayoutIdentifierByXmlName(String xmlName) {
        return application.getResources().getIdentifier(xmlName, layoutFolder, application.getPackageName());
    }

    private static int obtainAnimIdentifierByXmlName(String xmlName) {
        return application.getResources().getIdentifier(xmlName, animFolder, application.getPackageName());
    }

    private static int obtainStyleIdentifierByXMLName(String styleXMLName) {
        return application.getResources().getIdentifier(styleXMLName, styleType, application.getPackageName());
    }

    public static String replaceInvalidLayoutNameChars(String layoutName) {
        // Dots are replaced first, then slashes, then everything is lowercased, e.g.
        // "Views/Main.Header" becomes "views__main_header".
        return layoutName.replace('.', '_').replace("/", "__").toLowerCase();
    }
}
