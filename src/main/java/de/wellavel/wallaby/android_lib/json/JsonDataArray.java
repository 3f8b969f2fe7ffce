/*
 * Wraps an org.json JSONArray with index-based getters that mirror JsonData. obtainObject wraps
 * nested objects and arrays, the typed getters return null on a type mismatch, and the NonEmpty
 * variants substitute defaults. Iteration and toStringList instead read the array's backing list
 * through reflection and raise an error dialog when it cannot be reached.
 */
package de.wellavel.wallaby.android_lib.json;

import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataArray implements Iterable<Object> {

    /**
     * Shared by reference: add stores the inner roots of wrappers, and getRoot hands this array
     * out.
     */
    private JSONArray root;

    public JSONArray getRoot() {
        return root;
    }

    public JsonDataArray() {
        root = new JSONArray();
    }

    public JsonDataArray(JSONArray obj) {
        this.root = obj;
    }

    public JsonDataArray(String string) throws JSONException {
        root = new JSONArray(string);
    }

    public int length() {
        return root.length();
    }

    public void clear() {
        // Swaps in a new array instead of emptying the old one, so a parent that stored the old
        // root through writeValue or add keeps its elements.
        root = new JSONArray();
    }

    public void add(Object obj) {

        // If new object is of type JsonData put the inner JSONObject.
        if (obj instanceof JsonData) {
            // Stores the inner object itself, so later changes through the added wrapper appear in
            // this array.
            root.put(((JsonData) obj).getRoot());
        } else if (obj instanceof JsonDataArray) {
            root.put(((JsonDataArray) obj).getRoot());
        } else {
            root.put(obj);
        }
    }

    public JsonDataArray obtainNonEmptyArray(int i) {
        JsonDataArray value = obtainArray(i);
        return value == null ? new JsonDataArray() : value;
    }

    public JsonData obtainNonEmptyDictionary(int i) {
        JsonData value = obtainDictionary(i);
        return value == null ? new JsonData() : value;
    }

    public Number obtainNonEmptyNumber(int i) {
        Number value = obtainNumber(i);
        // Gives -1 when the value is absent, which cannot be told apart from a stored -1.
        return value == null ? -1 : value;
    }

    public Number obtainNonEmptyNumber(int i, int defaultValue) {
        Number value = obtainNumber(i);
        return value == null ? defaultValue : value;
    }

    public String obtainNonEmptyString(int i) {
        String value = obtainString(i);
        return value == null ? new String() : value;
    }

    public String obtainNonEmptyString(int i, String defaultValue) {
        String value = obtainString(i);
        return value == null ? defaultValue : value;
    }

    public Boolean obtainNonEmptyBoolean(int i) {
        Boolean value = obtainBoolean(i);
        return value == null ? false : value;
    }

    public Boolean obtainNonEmptyBoolean(int i, boolean defaultValue) {
        Boolean value = obtainBoolean(i);
        return value == null ? defaultValue : value;
    }

    public JsonDataArray obtainArray(int i) {
        Object object = obtainObject(i);
        return object instanceof JsonDataArray ? (JsonDataArray) object : null;
    }

    public JsonData obtainDictionary(int i) {
        Object object = obtainObject(i);
        return object instanceof JsonData ? (JsonData) object : null;
    }

    public Number obtainNumber(int i) {
        Object object = obtainObject(i);
        return object instanceof Number ? (Number) object : null;
    }

    public String obtainString(int i) {
        Object object = obtainObject(i);
        return object instanceof String ? (String) object : null;
    }

    public Boolean obtainBoolean(int i) {
        Object object = obtainObject(i);
        return object instanceof Boolean ? (Boolean) object : null;
    }

    public Object obtainObject(int i) {
        // An index at or past the end gives null without calling get, and a JSONException from get
        // is swallowed and also gives null.
        if (root.length() > i) {
            try {
                Object obj = root.get(i);
                if (obj instanceof JSONObject) {
                    return new JsonData((JSONObject) obj);
                } else if (obj instanceof JSONArray) {
                    return new JsonDataArray((JSONArray) obj);
                } else {
                    return obj;
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Keeps Strings and turns Integers into text while every other type is skipped. So
     * ["a",1,2.5,true] gives ["a","1"], and a Long such as 5000000000 is dropped.
     */
    public List<String> toStringList() {
        List<String> list = new ArrayList<>();

        ArrayList<Object> rootList = obtainRootList();
        if (rootList == null) {
            // Error 30 marks this call site, and the caller still gets an empty list.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode30);
            return new ArrayList<>();
        }

        for (Object obj : rootList) {
            if (obj instanceof String) {
                list.add((String) obj);
            } else if (obj instanceof Integer) {
                list.add("" + obj);
            }
        }

        return list;
    }

    @Override
    public String toString() {
        return root.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        Iterator<Object> it;

        // Iterates the live backing list, so elements come out raw as JSONObject or JSONArray,
        // unlike obtainObject, which wraps them.
        ArrayList<Object> rootList = obtainRootList();
        if (rootList == null) {
            // Error 29 marks this call site, and the loop then runs zero times.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode29);
            return new ArrayList<Object>().iterator();
        } else {
            it = rootList.iterator();
        }
        return it;
    }

    /**
     * Reads the private values list of Android's JSONArray. The list returned is the live one, so
     * changing it changes this array. Gives null when the field is missing, inaccessible or not an
     * ArrayList.
     */
    public ArrayList<Object> obtainRootList() {
        ArrayList<Object> list = null;
        try {
            Field valuesField = JSONArray.class.getDeclaredField("values");
            valuesField.setAccessible(true);

            Object values = valuesField.get(root);
            if (values instanceof ArrayList) {
                list = (ArrayList<Object>) values;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logging.error("Could not get field.");
            // After this, the calling iterator or toStringList sends its own error too, so one
            // failure raises two messages.
            UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode16);
        }

        return list;
    }
}
