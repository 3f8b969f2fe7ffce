/*
 * Replaces icon tags such as <i class='fa fa-home'/> inside text with single glyph characters
 * styled with an icon typeface. A static table maps a class prefix to a FontTranslatorType, which
 * holds a typeface span and a JSON mapping from icon names to character codes. Only the "fa"
 * prefix is registered. translateTags walks the text, copies plain parts and hands each tag to
 * addFontTranslation.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public final class FontTranslator {

    private static final String SPACE = " ";
    /**
     * Matches text that contains a tag whose class holds a lowercase prefix, a space and a
     * lowercase name. The name may contain hyphens, as in "fa fa-home". The text may span lines.
     */
    private static final String classPattern = "(?s).*<i class=[\"'][a-z]+ ([a-z]+(-[a-z]+)*)+[\"']/>.*";
    private static final String iClass = "<i class=";
    // Also skips the opening quote of the class attribute.
    private static final int iClassLength = iClass.length() + 1;

    /**
     * Keyed by the first class word, such as "fa". It stays empty if loading the font or its
     * mapping fails when the class loads.
     */
    private static HashMap<String, FontTranslatorType> fontTranslations = new HashMap<>();

    static {
        try {
            fontTranslations.put("fa", new FontTranslatorType("fontAwesome"));
        } catch (IOException | JSONException e) {
            Logging.error("Could not load font awesome fonts.");
        }
    }

    private FontTranslator() {
    }

    /**
     * The pattern must match the whole string, hence the leading and trailing .*; null yields
     * false.
     */
    public static boolean containsClassTags(String value) {
        if (value == null) return false;
        return value.matches(classPattern);
    }

    public static SpannableStringBuilder translateTags(String value) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        int i;
        // The continue in this do-while jumps to the condition, so once no tag is left the rest is
        // appended and the loop ends with i == -1.
        do {
            i = value.indexOf(iClass);
            if (i == -1) {
                result.append(value);
                continue;
            }
            if (i == 0) {
                // For "<i class='fa fa-home'/> now", reading starts at index 10, just past the
                // quote, and stops at the closing quote, giving "fa fa-home".
                String stringBetweenTags = separateClass(iClassLength, value);
                addFontTranslation(stringBetweenTags, result);

                // If no value is left we return the result.
                if (value.indexOf('>') == value.length() - 1) {
                    break;
                }

                // If a more than one tag is found we continue
                if (value.contains(">")) {
                    // Drops everything up to and including the first '>', which leaves " now" in
                    // the example for the next pass.
                    value = value.substring(value.indexOf('>') + 1);
                } else {
                    Logging.error("Invalid class tag");
                    break;
                }
            } else {
                // Text before the tag is copied unchanged, then the tag is moved to the front so
                // the next pass sees i == 0.
                result.append(value.substring(0, i));
                value = value.substring(i);
            }
        } while (i > -1);

        return result;
    }

    private static void addFontTranslation(String classes, SpannableStringBuilder builder) {
        classes = classes.trim();
        // Only the first two words are used, so "fa fa-home extra" still yields the fa-home icon.
        String[] classParts = classes.split(SPACE);
        if (classParts.length < 2) {
            Logging.warn("Invalid font description: \"" + classes + "\"");
            return;
        }

        FontTranslatorType fontType = fontTranslations.get(classParts[0]);
        if (fontType == null) {
            Logging.warn("Could not find font type: \"" + classParts[0] + "\"");
            return;
        }

        Integer font = fontType.translateFont(classParts[1]);
        // A missing name comes back as 0, and code 0 means "not found". Any other code is cast to
        // a single UTF-16 char.
        char c = (char) ((font == null) ? 0 : (int) font);
        if (c == 0) {
            Logging.warn("Could not find char type: \"" + classParts[1] + "\"");
            return;
        }

        int sequenceStart = builder.length();
        builder.append(c);
        // The span covers only the one character just appended. Each icon gets its own span
        // object, since setting a span again moves it.
        builder.setSpan(CharacterStyle.wrap(fontType.typeface), sequenceStart, sequenceStart + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private static String separateClass(int startPos, String totalString) {
        StringBuilder result = new StringBuilder();
        char[] chars = totalString.toCharArray();
        for (int i = startPos; i < chars.length; i++) {
            // Either quote character ends the class value; without one, the rest of the string is
            // taken.
            if (chars[i] == '\'' || chars[i] == '"') return result.toString();
            result.append(chars[i]);
        }
        return result.toString();
    }


    private static class FontTranslatorType {

        private CalligraphyTypefaceSpan typeface;
        private JsonData fontMapping;

        public FontTranslatorType(String font) throws IOException, JSONException {
            Typeface typeface = Resources.obtainFontByName(font);
            this.typeface = new CalligraphyTypefaceSpan(typeface);
            fontMapping = new JsonData(BaseApplication.getFileHandler().readContent(font + ".json", FileHandler.FONTS));
        }

        public int translateFont(String font) {
            // The icon name is used as a path into the mapping, with 0 as the default when no
            // non-empty number is there.
            return fontMapping.obtainNonEmptyNumberWithPath(font, Integer.valueOf(0)).intValue();
        }

    }
}
