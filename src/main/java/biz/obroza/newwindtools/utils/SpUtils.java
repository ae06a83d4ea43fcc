package biz.obroza.newwindtools.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store. Without a file name it uses "DqcServerTool".
 */
public class SpUtils {

    private static final String DEFAULT_FILE_NAME = "DqcServerTool";

    private final SharedPreferences prefs;

    private SpUtils(Context context, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(Context context) {
        return getInstance(context, DEFAULT_FILE_NAME);
    }

    public static SpUtils getInstance(Context context, String fileName) {
        return new SpUtils(context, fileName);
    }

    public static SpUtils get(Context context, String fileName) {
        return getInstance(context, fileName);
    }

    /**
     * Stores the value under its own type; any other type is stored as its String form.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * The stored value with the type it was put with, or null when the key is absent.
     */
    public Object getObject(String key) {
        return prefs.getAll().get(key);
    }
}
