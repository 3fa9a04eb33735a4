/*
 * Builds the JSON strings handed to result callbacks and converts plain Java values into org.json
 * trees. The three builders each return an object with a msg and a status field. findGeetestAppId
 * reads the provider list of a start response. toJsonValue is the central dispatcher: the two
 * toJsonArray overloads and toJsonObject call it for every element, and it calls them back for
 * nested collections, arrays and maps, so conversion recurses to any depth.
 */
package app.onepass;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String successJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", "success");
            json.put("status", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Example: errorJson(-2) yields msg "need init first" with status -2, while a code such as 500
     * yields "unknown error" with status 500.
     */
    public static String errorJson(int resultCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", ErrorMessages.errorMessage(resultCode));
            json.put("status", resultCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String errorJsonWithMessage(int code, String s) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", s);
            json.put("status", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns the appId of the first provider whose name equals "geetest" exactly. If providers is
     * absent, the null array throws, and the catch turns that into the same empty string as no
     * match.
     */
    public static String findGeetestAppId(JSONObject response) {
        try {
            JSONArray providers = response.optJSONArray("providers");
            for (int i = 0; i < providers.length(); ++i) {
                JSONObject provider = providers.getJSONObject(i);
                String name = provider.optString("name");
                String appId = provider.optString("appId");
                if (TextUtils.equals(name, "geetest")) {
                    return appId;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Reflection boxes each element, so an int[] holding 1 and 2 becomes [1,2]. Any non-array
     * object is rejected with a JSONException.
     */
    public static JSONArray toJsonArray(Object obj) throws JSONException {
        if (!obj.getClass().isArray()) {
            throw new JSONException("Not a primitive data: " + obj.getClass());
        }
        final int length = Array.getLength(obj);
        JSONArray result = new JSONArray();
        for (int i = 0; i < length; i++) {
            result.put(toJsonValue(Array.get(obj, i)));
        }
        return result;
    }

    /**
     * A null collection gives an empty array rather than an error.
     */
    public static JSONArray toJsonArray(Collection<?> collection) {
        JSONArray result = new JSONArray();
        if (collection != null) {
            for (Object object : collection) {
                result.put(toJsonValue(object));
            }
        }
        return result;
    }

    public static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys must be Strings: a null key throws, and another key type fails this cast. A
            // failing put only drops that entry, and a value that converts to null also leaves no
            // key, because org.json removes a name that is put with null.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            try {
                json.put(key, toJsonValue(entry.getValue()));
            } catch (Exception ignored) {

            }
        }
        return json;
    }

    /**
     * Checks run in this order: JSON types pass through, then collections, arrays and maps are
     * converted recursively, boxed primitives and String are kept as they are, and other java.*
     * classes such as BigDecimal become toString(). Any other type, or any exception during
     * conversion, yields null.
     */
    public static Object toJsonValue(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        try {
            if (object instanceof Collection<?>) {
                return toJsonArray((Collection<?>) object);
            }
            if (object.getClass().isArray()) {
                return toJsonArray(object);
            }
            if (object instanceof Map<?, ?>) {
                return toJsonObject((Map<?, ?>) object);
            }
            if (object instanceof Boolean
                    || object instanceof Byte
                    || object instanceof Character
                    || object instanceof Double
                    || object instanceof Float
                    || object instanceof Integer
                    || object instanceof Long
                    || object instanceof Short
                    || object instanceof String) {
                return object;
            }
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

}
