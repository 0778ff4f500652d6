/*
 * Reads an optional value of a requested type from a JSONObject, returning a fixed default instead
 * of throwing when the key is absent or the value has the wrong type.
 */
package com.welderel.selrino.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    private static final String EMPTY_STRING = "";

    /**
     * Dispatches on the exact Class object, so JSONObject, JSONArray, String, Integer, Long,
     * Double and Boolean are the only types accepted. Any other class, including primitives such
     * as int.class, throws IllegalArgumentException. Missing numbers become 0, booleans false, and
     * objects and arrays null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T opt(JSONObject jsonObject, String key, Class<T> type) {
        Object result;
        if (type.equals(JSONObject.class)) {
            result = jsonObject.optJSONObject(key);
        } else if (type.equals(JSONArray.class)) {
            result = jsonObject.optJSONArray(key);
        } else if (type.equals(String.class)) {
            // isNull is true both for an absent key and for a JSON null, so either case gives ""
            // rather than the text null.
            result = jsonObject.isNull(key) ? EMPTY_STRING : jsonObject.optString(key, EMPTY_STRING);
        } else if (type.equals(Integer.class)) {
            result = new Integer(jsonObject.optInt(key, 0));
        } else if (type.equals(Long.class)) {
            result = new Long(jsonObject.optLong(key, 0));
        } else if (type.equals(Double.class)) {
            result = new Double(jsonObject.optDouble(key, 0));
        } else if (type.equals(Boolean.class)) {
            result = new Boolean(jsonObject.optBoolean(key, false));
        } else {
            throw new IllegalArgumentException("Unsupported type " + type.toString());
        }

        return (T) result;
    }

}
