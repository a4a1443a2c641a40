/*
 * Adds long settings to UserDefaults; longForKey reads any stored Number as a long and gives 0 for
 * a missing or non-numeric value.
 */
package com.altero.pugpig.util;

/**
 * UserDefaults with long values.
 */
public class PPUserDefaults extends UserDefaults
{
    public long longForKey(String key)
    {
        Object value = valueForKey(key);
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }

    public void setLong(long value, String key)
    {
        setLongValue(value, key);
    }
}
