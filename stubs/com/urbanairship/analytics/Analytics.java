// Stand-in for the Urban Airship SDK class com.urbanairship.analytics.Analytics (the SDK is not served).
package com.urbanairship.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events added to it, in order, in place of sending them.
 */
public class Analytics
{
    private final List<CustomEvent> events = new ArrayList<CustomEvent>();

    public void addEvent(CustomEvent event)
    {
        events.add(event);
    }

    public List<CustomEvent> getEvents()
    {
        return events;
    }
}
