/*
 * Reads go through valueForKey, which first commits any pending editor and then looks the key up
 * in the stored preferences. Writes only fill the editor, which is made on first use and dropped
 * after each commit. Typed getters give false, 0, 0.0f or null when the key is missing or holds
 * another type.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * The app's stored settings, kept in Application.preferences(). Changes are gathered in an
 * editor and written by synchronize(); reads see them at once. A Dictionary is stored as JSON.
 */
public class UserDefaults
{
    private static final String DictionaryPrefix = "PPDictionary:";

    private final SharedPreferences preferences;
    /**
     * Holds pending changes, and is null when there are none.
     */
    private SharedPreferences.Editor editor;

    public UserDefaults()
    {
        preferences = Application.preferences();
    }

    private SharedPreferences.Editor editor()
    {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    protected Object valueForKey(String key)
    {
        // Committing first is what lets a read see values set since the last synchronize.
        synchronize();
        return preferences.getAll().get(key);
    }

    public boolean keyExists(String key)
    {
        return valueForKey(key) != null;
    }

    public boolean boolForKey(String key)
    {
        Object value = valueForKey(key);
        return (value instanceof Boolean) ? (Boolean) value : false;
    }

    public int integerForKey(String key)
    {
        Object value = valueForKey(key);
        // A stored long is cut to its low 32 bits: 4294967301 (2^32 + 5) reads as 5.
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    public float floatForKey(String key)
    {
        Object value = valueForKey(key);
        return (value instanceof Number) ? ((Number) value).floatValue() : 0.0f;
    }

    public String stringForKey(String key)
    {
        Object value = valueForKey(key);
        return (value instanceof String) ? (String) value : null;
    }

    public Dictionary dictionaryForKey(String key)
    {
        String value = stringForKey(key);
        // A plain string without the prefix gives null rather than being parsed.
        return ((value != null) && value.startsWith(DictionaryPrefix))
                ? Dictionary.fromJSONString(value.substring(DictionaryPrefix.length()))
                : null;
    }

    public void setBool(boolean value, String key)
    {
        editor().putBoolean(key, value);
    }

    public void setInteger(int value, String key)
    {
        editor().putInt(key, value);
    }

    public void setFloat(float value, String key)
    {
        editor().putFloat(key, value);
    }

    protected void setLongValue(long value, String key)
    {
        editor().putLong(key, value);
    }

    /** Stores a String or a Dictionary; null removes the key. */
    public void setObject(Object value, String key)
    {
        if (value == null) {
            editor().remove(key);
        } else if (value instanceof Dictionary) {
            editor().putString(key, DictionaryPrefix + ((Dictionary) value).toJSONString());
        } else {
            // Other objects are kept by their toString, so they read back as a String.
            editor().putString(key, value.toString());
        }
    }

    public void remove(String key)
    {
        editor().remove(key);
    }

    public void synchronize()
    {
        if (editor != null) {
            // commit writes synchronously. Clearing the field makes the next setter start a fresh
            // editor.
            editor.commit();
            editor = null;
        }
    }
}
