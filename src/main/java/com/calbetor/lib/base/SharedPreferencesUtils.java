/*
 * Wraps one named, private SharedPreferences file with typed get methods and chainable put
 * methods. Writes go to a single cached Editor and are not stored until apply or commit is called.
 * Reads always come from the stored preferences, so a put that has not been applied or committed
 * is not yet visible to get.
 */
package com.calbetor.lib.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

public class SharedPreferencesUtils {
    /**
     * File names that callers can pass as the constructor's name argument.
     */
    public final static String SP_USER = "user";//用户
    public final static String SP_BASE_DATA = "app_data";//基础数据
    public final static String SP_ANALYSIS = "analysis";
    public final static String SP_SQL = "sql";
    public final static String SP_START_DATA = "start_data";
    public final static String SP_AD = "w";
    public final static String SP_POLICY = "Policy";
    public final static String SP_OPEN_PASS_DATA = "op_data";

    public SharedPreferences preferences;
    /**
     * Created lazily and reused, so several puts build up one batch of changes.
     */
    public SharedPreferences.Editor editor = null;

    public SharedPreferencesUtils(Context context, String name) {
        // MODE_PRIVATE limits access to the file to this app.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Writes the pending batch asynchronously; commit below writes synchronously and drops its
     * boolean result.
     */
    public SharedPreferencesUtils apply() {
        getEditor().apply();
        return this;
    }

    /**
     * Only marks all keys for removal; nothing is cleared until apply or commit runs.
     */
    public SharedPreferencesUtils clear() {
        getEditor().clear();
        return this;
    }

    public SharedPreferencesUtils commit() {
        getEditor().commit();
        return this;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String get(String key, String defaultValue) {
        // A null or empty key returns the default without reading; a key that holds a different
        // type makes the typed getter throw ClassCastException.
        if (!TextUtils.isEmpty(key)) {
            return preferences.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public SharedPreferencesUtils put(String key, String value) {
        // Null or empty keys are skipped without any error, and the same holds for every put
        // overload.
        if (!TextUtils.isEmpty(key)) {
            getEditor().putString(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils remove(String key) {
        // Unlike the put methods, there is no check on the key here.
        getEditor().remove(key);
        return this;
    }

    public int get(String key, int defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public SharedPreferencesUtils put(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putInt(key, value);
        }
        return this;
    }

    public boolean get(String key, boolean defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public SharedPreferencesUtils put(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putBoolean(key, value);
        }
        return this;
    }

    public long get(String key, long defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public SharedPreferencesUtils put(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putLong(key, value);
        }
        return this;
    }

    public SharedPreferencesUtils put(String key, float value) {
        if (!TextUtils.isEmpty(key)) {
            getEditor().putFloat(key, value);
        }
        return this;
    }

    public float get(String key, float defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.getFloat(key, defaultValue);
        }
        return defaultValue;
    }
}
