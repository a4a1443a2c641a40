// Stand-in for the Urban Airship SDK class com.urbanairship.push.PushMessage (the SDK is not served).
package com.urbanairship.push;

import com.urbanairship.actions.ActionValue;

import java.util.Map;

/**
 * A push: its alert text and its actions by name (such as "^d" for a deep link).
 */
public class PushMessage
{
    private final String alert;
    private final Map<String, ActionValue> actions;

    public PushMessage(String alert, Map<String, ActionValue> actions)
    {
        this.alert = alert;
        this.actions = actions;
    }

    public String getAlert()
    {
        return alert;
    }

    public Map<String, ActionValue> getActions()
    {
        return actions;
    }
}
