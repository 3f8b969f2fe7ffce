/*
 * Wraps an org.json JSONObject and reads and writes it through dot-separated paths such as
 * "a.b.0". Reads walk nested objects and, for numeric segments, arrays. A nested JSONObject or
 * JSONArray result is wrapped in a new JsonData or JsonDataArray over the same instance, so writes
 * through the result change this tree. Typed getters keep a value only when its stored type
 * matches and return null otherwise, and the NonEmpty variants turn that null into a default.
 * Writes create missing intermediate objects, and merge folds another tree in key by key.
 */
package de.wellavel.wallaby.android_lib.json;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData implements Iterable<Map.Entry<String, Object>> {

    public JSONObject getRoot() {
        return root;
    }

    /**
     * Held by reference, not copied: getRoot hands it out and wrappers built from reads point into
     * it, so all of them share one mutable tree.
     */
    private JSONObject root;

    /**
     * Created on first write. Its keys are flat names, and its entries appear neither in toString,
     * in length nor in iteration.
     */
    private HashMap<String, Object> customObjects;

    public JsonData() {
        root = new JSONObject();
    }

    public JsonData(JSONObject obj) {
        this.root = obj;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public JsonData(String string) throws JSONException {
        root = new JSONObject(string);
    }

    public int length() {
        return root.length();
    }

    /**
     * Caution: Custom objects do not support paths.
     */
    public Object obtainCustomObject(String key) {
        // A dotted key only triggers a warning; it is still looked up as one literal key.
        if (key.contains(".")) {
            Logging.warn("Custom objects do not support a path.");
        }
        if (customObjects == null) {
            return null;
        }
        return customObjects.get(key);
    }

    /**
     * Caution: Custom objects do not support paths.
     */
    public Object writeCustomObject(String key, Object object) {
        if (customObjects == null) {
            customObjects = new HashMap<String, Object>();
        }

        // Returns the value previously stored under the key, or null.
        return customObjects.put(key, object);
    }

    public boolean obtainEmpty() {
        return root.length() == 0;
    }

    public JsonDataArray obtainNames() {
        if (this.root != null && this.root.length() > 0) {
            return new JsonDataArray(this.root.names());
        }
        return new JsonDataArray();
    }

    public String obtainNonEmptyStringWithPath(String path) {
        String value = obtainStringWithPath(path);
        return value == null ? new String() : value;
    }

    public String obtainNonEmptyStringWithPath(String path, String defaultValue) {
        String value = obtainStringWithPath(path);
        return value == null ? defaultValue : value;
    }

    public JsonDataArray obtainNonEmptyArrayWithPath(String path) {
        JsonDataArray value = obtainArrayWithPath(path);
        return value == null ? new JsonDataArray() : value;
    }

    public JsonData obtainNonEmptyDictionaryWithPath(String path) {
        JsonData value = obtainDictionaryWithPath(path);
        return value == null ? new JsonData(new JSONObject()) : value;
    }

    public Number obtainNonEmptyNumberWithPath(String path) {
        Number value = obtainNumberWithPath(path);
        // Returns -1 when the value is absent, which a caller cannot tell apart from a stored -1.
        return value == null ? -1 : value;
    }

    public Number obtainNonEmptyNumberWithPath(String path, Number defaultValue) {
        Number value = obtainNumberWithPath(path);
        return value == null ? defaultValue : value;
    }

    public boolean obtainNonEmptyBooleanWithPath(String path) {
        Boolean value = obtainBooleanWithPath(path);
        return value != null ? value : false;
    }

    public boolean obtainNonEmptyBooleanWithPath(String path, boolean defaultValue) {
        Boolean value = obtainBooleanWithPath(path);
        return value != null ? value : defaultValue;
    }

    public String obtainStringWithPath(String path) {
        Object object = obtainObjectWithPath(path);
        // No conversion takes place: for {"a":5}, obtainStringWithPath("a") returns null rather
        // than "5".
        return object instanceof String ? (String) object : null;
    }

    public JsonDataArray obtainArrayWithPath(String path) {
        Object object = obtainObjectWithPath(path);
        return object instanceof JsonDataArray ? (JsonDataArray) object : null;
    }

    /**
     * Takes one key, not a path, so "a.b" is looked up as the literal key "a.b". A missing key or
     * a non-object value gives null.
     */
    public JsonData obtainDictionary(String path) {
        try {
            return new JsonData(root.getJSONObject(path));
        } catch (JSONException e) {
        }
        return null;

    }

    public JsonData obtainDictionaryWithPath(String path) {
        Object object = obtainObjectWithPath(path);
        return object instanceof JsonData ? (JsonData) object : null;
    }

    public Number obtainNumberWithPath(String path) {
        Object object = obtainObjectWithPath(path);
        return object instanceof Number ? (Number) object : null;
    }

    public Boolean obtainBooleanWithPath(String path) {
        Object object = obtainObjectWithPath(path);
        return object instanceof Boolean ? (Boolean) object : null;
    }

    public void writeValue(String path, Object obj) {
        // StringTokenizer skips empty segments, so "a..b" writes to "a.b" and a path made only of
        // dots writes nothing.
        if (path == null || path.isEmpty()) {
            Logging.error("Key must not be null or empty");
            return;
        }
        JSONObject current = root;
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()) {
            String currentKey = tokenizer.nextToken();

            try {
                if (tokenizer.hasMoreTokens()) {
                    // A missing segment makes get throw JSONException and a non-object one a
                    // ClassCastException. Both lead to the catch, which puts a fresh object there,
                    // so writing "a.b"=1 into {"a":5} gives {"a":{"b":1}}. An array in the way is
                    // replaced the same way, because numeric segments are not indexes here.
                    current = (JSONObject) current.get(currentKey);
                } else {

                    // If new object is of type JsonData put the inner
                    // JSONObject.
                    if (obj instanceof JsonData) {
                        // The inner root is stored, so later changes through obj show up in this
                        // tree as well.
                        current.put(currentKey, ((JsonData) obj).getRoot());
                    } else if (obj instanceof JsonDataArray) {
                        current.put(currentKey, ((JsonDataArray) obj).getRoot());
                    } else {
                        current.put(currentKey, obj);
                    }
                }
            } catch (JSONException | ClassCastException e) {
                // A value that the final put rejects, e.g. NaN, leaves the stored value.
                if (!tokenizer.hasMoreTokens()) {
                    Logging.error("Invalid value for key: " + currentKey);
                    return;
                }
                try {
                    // If not exists create new.
                    JSONObject newJSON = new JSONObject();
                    // The walk continues inside the new object, so the remaining segments build
                    // further levels below it.
                    current.put(currentKey, newJSON);
                    current = newJSON;
                } catch (JSONException e1) {
                    // Raised when even an empty object cannot be stored under the key.
                    UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode4);
                    return;
                }
            }
        }


    }

    /**
     * Removes the value at the given path.
     */
    public boolean removeValueAtPath(String path) {
        // Walks the path like obtainObjectWithPath and returns true only when the last segment's
        // removal hands back a non-null value.
        Object current = root;
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()) {
            String currentKey = tokenizer.nextToken();

            if (tokenizer.hasMoreTokens()) {
                try {
                    if (current instanceof JSONArray) {
                        try {
                            // A non-numeric segment inside an array ends the walk with false.
                            int index = Integer.parseInt(currentKey);
                            current = ((JSONArray) current).get(index);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    } else {
                        current = ((JSONObject) current).get(currentKey);
                    }
                } catch (JSONException | ClassCastException e) {
                    return false;
                }
            } else {
                if (current instanceof JSONObject) {
                    // remove returns the old value, so a missing key yields false.
                    return ((JSONObject) current).remove(currentKey) != null;
                } else if (current instanceof JSONArray) {
                    try {
                        int index = Integer.parseInt(currentKey);

                        // Remove value from array.
                        Object removed = ((JSONArray) current).remove(index);
                        return removed != null;
                    } catch (NumberFormatException e) {
                        return false;
                    }

                }
            }
        }

        // Reached when the path has no segments, such as "" or ".", or when the last container is
        // a plain value such as a string.
        return false;
    }

    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        Iterator<Map.Entry<String, Object>> iterator = null;
        try {
            // Reads the private map of Android's JSONObject by reflection. The entries are live,
            // so values come out as raw JSONObject or JSONArray rather than wrappers, and removing
            // through the iterator changes the root.
            Field nameValuePairs = JSONObject.class.getDeclaredField("nameValuePairs");
            nameValuePairs.setAccessible(true);

            Object nameValuePairsObj = nameValuePairs.get(root);
            if (nameValuePairsObj instanceof HashMap) {
                iterator = ((HashMap<String, Object>) nameValuePairsObj).entrySet().iterator();
            }


        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logging.error("Iterator creation failed.");
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode5);
        }

        // Without the field, or when it is not a HashMap, a loop over this JsonData runs zero
        // times. Only the reflection exception also raises error 5.
        return iterator != null ? iterator : new HashMap<String, Object>()
                .entrySet().iterator();
    }

    @Override
    public String toString() {
        return root.toString();
    }

    public Object obtainObjectWithPath(String path) {
        Object current = root;
        // For example, {"a":[{"b":2}]} with path "a.0.b" returns 2, while path "" has no segments
        // and returns a new JsonData over the root itself.
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()) {
            String currentKey = tokenizer.nextToken();

            try {
                if (current instanceof JSONArray) {
                    try {
                        int index = Integer.parseInt(currentKey);
                        current = ((JSONArray) current).get(index);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    // A missing key throws JSONException, and walking into a plain value throws
                    // ClassCastException; both give null.
                    current = ((JSONObject) current).get(currentKey);
                }
            } catch (JSONException | ClassCastException e) {
                return null;
            }

        }

        if (current instanceof JSONObject) {
            return new JsonData((JSONObject) current);
        } else if (current instanceof JSONArray) {
            return new JsonDataArray((JSONArray) current);
        } else {
            return current;
        }

    }

    /**
     * Merges other into current object. - Values got overwritten. - If other
     * contains new data, then it gets added.
     */
    public void merge(JsonData other) throws JSONException {
        // Same as the other overload with no key sets. Values from other replace local ones,
        // nested objects are merged recursively, keys found only in other are added, and local
        // keys absent from other stay.
        merge(this.root, other.getRoot(), null, null, false);
    }


    /**
     * overwriteKeysInside names keys, matched at any depth, whose new value replaces the local one
     * whole. overwriteAllKeys names keys whose nested objects have their children replaced whole,
     * while the other local keys at that level are kept.
     */
    public void merge(JsonData other, Set<String> overwriteKeysInside, Set<String> overwriteAllKeys) throws JSONException {
        merge(this.root, other.getRoot(), overwriteKeysInside, overwriteAllKeys, false);
    }

    /**
     * Local {"a":{"x":1,"y":2}} and new {"a":{"x":3}} give {"a":{"x":3,"y":2}}. With "a" in
     * overwriteKeysInside they give {"a":{"x":3}}. Null key sets match nothing.
     */
    private JSONObject merge(JSONObject overwriteLocal, JSONObject overwriteNew, Set<String> overwriteKeysInside, Set<String> overwriteAllKeys,
                             boolean overwriteCompleteBranch) throws JSONException {
        Iterator<String> newKeys = overwriteNew.keys();
        while (newKeys.hasNext()) {
            // Get next key and value.
            String newKey = newKeys.next();
            Object newValue = overwriteNew.get(newKey);

            // overwriteCompleteBranch is true only inside the forced pass, and then every key at
            // that level is replaced as a whole.
            if (overwriteCompleteBranch || (overwriteKeysInside != null && overwriteKeysInside.contains(newKey))) {
                // If is inside overwrite keys, overwrite value in local.
                overwriteLocal.put(newKey, newValue);

            } else if (!(newValue instanceof JSONObject)) {
                // If value is not a JSONObject overwrite in local.
                overwriteLocal.put(newKey, newValue);

            } else if (overwriteLocal.has(newKey)) {
                // Local key exists.
                Object oldValue = overwriteLocal.get(newKey);
                if (!(oldValue instanceof JSONObject)) {
                    // If value of local key is not a JSONObject the new object replaces it.
                    overwriteLocal.put(newKey, newValue);
                } else {
                    // The forced pass puts each child of the new object straight into the local
                    // one, and the normal pass that follows then merges those children into
                    // themselves. Local {"a":{"k":{"p":1},"m":0}} with new {"a":{"k":{"q":2}}} and
                    // "a" forced gives {"a":{"k":{"q":2},"m":0}}.
                    if (overwriteAllKeys != null && overwriteAllKeys.contains(newKey)) {
                        // Force overwrite.
                        merge((JSONObject) oldValue, (JSONObject) newValue, null, null, true);
                    }
                    // Merge is possible.
                    merge((JSONObject) oldValue, (JSONObject) newValue, overwriteKeysInside, overwriteAllKeys, false);
                }
            } else {
                // New key is not available in old object.
                // Add value.
                overwriteLocal.put(newKey, newValue);
            }
        }

        return overwriteLocal;
    }


}
