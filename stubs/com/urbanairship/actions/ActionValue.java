// Stand-in for the Urban Airship SDK class com.urbanairship.actions.ActionValue (the SDK is not served).
package com.urbanairship.actions;

/**
 * The value a push gives one of its actions.
 */
public class ActionValue
{
    private final Object value;

    public ActionValue(Object value)
    {
        this.value = value;
    }

    /**
     * The value when it is a string, else null.
     */
    public String getString()
    {
        return (value instanceof String) ? (String)value : null;
    }
}
