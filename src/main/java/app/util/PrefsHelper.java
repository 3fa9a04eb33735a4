/*
 * Reads and writes single app settings. putPref stores a value under the type it has at runtime,
 * and the getters read a value back by the type of the default passed in. A value must be read
 * with the type it was stored with, so a key written as an Integer is read with an Integer
 * default.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method uses the private "mirorix" preferences file.
 */
public  class PrefsHelper {
    /**
     * 获取Boolean
     */
    public static  Boolean getBooleanPref(Context context, String key, Boolean defaultVal ) {
        // A null context yields the default; a null default fails when it is unboxed for
        // getBoolean.
        if (context == null) return defaultVal;
        SharedPreferences prefs = context.getSharedPreferences(
                "mirorix", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultVal);
    }

    /**
     * 存值
     */
    public static   void putPref(Context context, String key, Object value) {
        if (context == null || key == null || value == null) return ;
        SharedPreferences pre = context.getSharedPreferences("mirorix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        // Types without their own setter are stored as their toString text, so they can only be
        // read back as strings.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else editor.putString(key, value.toString());
        // commit writes synchronously on the calling thread before it returns.
        editor.commit();
    }

    /**
     * 获取String
     */
    public  static   String  getStringPref(Context context, String key, String defaultVal) {
        if (context == null) return defaultVal;
        SharedPreferences prefs = context.getSharedPreferences(
                "mirorix", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultVal);
    }


    /**
     * 按默认值的类型获取值
     */
    public  static   Object getPref(Context context, String key,Object defaultVal) {
        SharedPreferences prefs = context.getSharedPreferences(
                "mirorix", Context.MODE_PRIVATE);
        // context is used here without a null check, and a null or unsupported default returns
        // null rather than any stored value.
        if (defaultVal instanceof String)
            return prefs.getString(key, (String) defaultVal);
        else if (defaultVal instanceof Integer)
            return prefs.getInt(key, (Integer) defaultVal);
        else if (defaultVal instanceof Boolean)
            return prefs.getBoolean(key, (Boolean) defaultVal);
        else if (defaultVal instanceof Float)
            return prefs.getFloat(key, (Float) defaultVal);
        else if (defaultVal instanceof Long)
            return prefs.getLong(key, (Long) defaultVal);
        return null;
    }

}
