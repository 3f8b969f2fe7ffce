package de.wellavel.wallaby.android_lib.json;

import com.samskivert.mustache.Mustache;

import de.wellavel.wallaby.android_lib.utils.Logging;

import org.json.JSONException;

/**
 * Tags structured values when rendered, so replaceJsonParts can turn a template that produced one
 * such value back into a typed object.
 */
public class JsonDataFormatter implements Mustache.Formatter {

	private static final String jsonObjKey = "__JOBJ:";
    private static final String jsonArrayKey = "__JARR:";
    private static final String jsonNumberKey = "__JNUM:";

    @Override
    public String format(Object value) {
        if (value instanceof JsonDataArray) {
            return jsonArrayKey + value.toString();
        } else if (value instanceof JsonData) {
            return jsonObjKey + value.toString();
        } else if (value instanceof Number) {
            return jsonNumberKey + value;
        } else {
            return value.toString();
        }
    }

    /**
     * Takes a String with a JsonDataArray object or JsonData object inside.
     * Replaces those objects and returns a new instance.
     */
    public static Object replaceJsonParts(String finalTemplate) {

        // The tag must sit at the very start, so this only applies when the rendered text is a
        // single tagged value. Any other text is returned without its tags.
        char[] chars = finalTemplate.toCharArray();

        String jsonPart = cutJsonPart(finalTemplate, chars, jsonArrayKey);
        // The reference comparison works because cutJsonPart returns the same instance when the
        // tag is absent.
        if (jsonPart != finalTemplate) {
            try {
                return new JsonDataArray(jsonPart);
            } catch (JSONException e) {
                Logging.error("Could not create JSONArray from JsonDataArray part");
                return withoutTags(finalTemplate);
            }
        }

        jsonPart = cutJsonPart(finalTemplate, chars, jsonObjKey);
        if (jsonPart != finalTemplate) {
            try {
                return new JsonData(jsonPart);
            } catch (JSONException e) {
                Logging.error("Could not create JSONObject from JsonData part");
                return withoutTags(finalTemplate);
            }
        }

        jsonPart = cutJsonPart(finalTemplate, chars, jsonNumberKey);
        if (jsonPart != finalTemplate) {
            try {
                // "__JNUM:42" gives Long 42 and "__JNUM:1.5" gives Double 1.5. "__JNUM:1e5" has no
                // dot, fails Long parsing and returns the text without its tag.
                return obtainNumber(jsonPart);
            } catch (NumberFormatException e) {
                Logging.error("Could not create Number from String");
                return withoutTags(finalTemplate);
            }
        }

        return withoutTags(finalTemplate);
    }

    private static String withoutTags(String text) {
        return text.replace(jsonArrayKey, "").replace(jsonObjKey, "").replace(jsonNumberKey, "");
    }

    private static Number obtainNumber(String newValue) throws NumberFormatException {
        if (newValue.contains(".")) {
            return Double.valueOf(newValue);
        } else {
            return Long.valueOf(newValue);
        }
    }

    /**
     * Returns the String without key
     */
    private static String cutJsonPart(String finalTemplate, char[] chars, String key) {
        char[] keyChars = key.toCharArray();

        int keyLen = keyChars.length;
        int totalLen = chars.length;
        if (keyLen > totalLen) {
            return finalTemplate;
        }

        for (int i = 0; i < keyLen; i++) {
            if (chars[i] != keyChars[i]) {
                return finalTemplate;
            }
        }

        // Example: the key "__JNUM:" is 7 chars, so "__JNUM:42" yields "42".
        return String.valueOf(chars, keyLen, totalLen - keyLen);
    }
}
