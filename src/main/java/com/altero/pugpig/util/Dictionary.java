/*
 * Wraps a HashMap from string keys to loosely typed values. Getters coerce what they find:
 * booleans, numbers and strings are read leniently, and anything else gives false or zero.
 * setObject with null deletes the key instead of storing null. The JSON converters walk nested
 * Dictionary and List values recursively, mapping them to JSONObject and JSONArray and back, and
 * JSON null becomes Java null.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map of string keys to values (strings, numbers, booleans, lists and nested dictionaries),
 * with typed getters and a JSON form.
 */
public class Dictionary
{
    /**
     * Handed out as is by map(), so changes made through it show in this dictionary.
     */
    private final HashMap<String, Object> map;

    public Dictionary()
    {
        map = new HashMap<>();
    }

    public Dictionary(Map<String, Object> values)
    {
        // Copies the given map's entries, so later changes to the source map do not affect this
        // dictionary.
        map = new HashMap<>(values);
    }

    public HashMap<String, Object> map()
    {
        return map;
    }

    public int count()
    {
        return map.size();
    }

    /** A copy of the keys, so that entries can be removed while it is iterated. */
    public ArrayList<String> allKeys()
    {
        return new ArrayList<>(map.keySet());
    }

    public Object objectForKey(String key)
    {
        return map.get(key);
    }

    public Object objectForCaseInsensitiveStringKey(String key)
    {
        // An exact match wins. Only when it is missing or null are keys scanned
        // case-insensitively, in the map's unordered iteration, so with keys "Title" and "TITLE" a
        // lookup of "title" may return either.
        Object result = map.get(key);
        if ((result == null) && (key != null)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    public boolean boolForKey(String key)
    {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Numbers are truncated to int first, so 0.5 reads as false and 2 as true.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            // Only "true" and "yes" in any case, or "1", count as true; "on" or "2" read as false.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
        }
        return false;
    }

    public int integerForKey(String key)
    {
        Object value = map.get(key);
        if (value instanceof Number) {
            // Fractions truncate toward zero, for example 2.9 gives 2.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            return PPStringUtils.intFromString((String) value, 0);
        }
        return 0;
    }

    public float floatForKey(String key)
    {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                // Text is trimmed before parsing, so " 1.5 " gives 1.5; unparseable text gives 0,
                // the same as a missing key.
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0.0f;
            }
        }
        return 0.0f;
    }

    public void setObject(Object value, String key)
    {
        // Null means remove, so this method never leaves a null value in the map.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void setInteger(int value, String key)
    {
        // Stored boxed as Integer, which the numeric getters and boolForKey read back.
        map.put(key, value);
    }

    /** Keeps the URL's text under the key; null removes the entry. */
    public void setURLString(URL url, String key)
    {
        setObject((url != null) ? url.toString() : null, key);
    }

    public void removeObjectForKey(String key)
    {
        map.remove(key);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hashing follow the entries alone, so two dictionaries with the same
        // contents are equal whatever order they were filled in.
        return (o instanceof Dictionary) && map.equals(((Dictionary) o).map);
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }

    @Override
    public String toString()
    {
        return map.toString();
    }

    /** The JSON form: nested dictionaries become objects, lists arrays, URLs strings. */
    public String toJSONString()
    {
        // The cast holds because toJSON returns a JSONObject for every Dictionary.
        return ((JSONObject) toJSON(this)).toString();
    }

    public static Dictionary fromJSONString(String json)
    {
        try {
            // Text that is malformed or not a JSON object is logged and gives null, so callers
            // must check for null.
            return (Dictionary) fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            PPLog.Log("Dictionary: unreadable JSON: %s", e.getMessage());
            return null;
        }
    }

    private static Object toJSON(Object value)
    {
        if (value instanceof Dictionary) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Dictionary) value).map.entrySet()) {
                try {
                    // JSONObject.put rejects NaN or infinite doubles with a JSONException; such an
                    // entry is logged and left out while the rest is written. A null value simply
                    // leaves the key out.
                    object.put(entry.getKey(), toJSON(entry.getValue()));
                } catch (JSONException e) {
                    PPLog.Log("Dictionary: %s not written: %s", entry.getKey(), e.getMessage());
                }
            }
            return object;
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJSON(item));
            }
            return array;
        } else if (value instanceof URL) {
            return value.toString();
        }
        // Strings, numbers, booleans and other objects pass through unchanged for the JSON classes
        // to handle.
        return value;
    }

    /** Reads JSON values as Dictionary, ArrayList, String, Boolean and numbers. */
    public static Object fromJSON(Object value)
    {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Dictionary dictionary = new Dictionary();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Written straight into the map, bypassing setObject, so a JSON null keeps its key
                // with a null value.
                dictionary.map.put(key, fromJSON(object.opt(key)));
            }
            return dictionary;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.opt(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            // JSON null becomes Java null; inside an array it stays a null element, so indexes are
            // kept.
            return null;
        }
        // Strings, Booleans and the numeric types that org.json produced are returned as they are.
        return value;
    }
}
