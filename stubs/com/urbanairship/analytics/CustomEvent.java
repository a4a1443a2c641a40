// Stand-in for the Urban Airship SDK class com.urbanairship.analytics.CustomEvent (the SDK is not served).
package com.urbanairship.analytics;

/**
 * A named event with an optional value (null when not set).
 */
public class CustomEvent
{
    private final String eventName;
    private final Double eventValue;

    private CustomEvent(String eventName, Double eventValue)
    {
        this.eventName = eventName;
        this.eventValue = eventValue;
    }

    public String getEventName()
    {
        return eventName;
    }

    public Double getEventValue()
    {
        return eventValue;
    }

    public static class Builder
    {
        private final String eventName;
        private Double eventValue;

        public Builder(String eventName)
        {
            this.eventName = eventName;
        }

        public Builder setEventValue(double value)
        {
            // NaN and infinity are kept; the SDK throws NumberFormatException.
            eventValue = value;
            return this;
        }

        public CustomEvent create()
        {
            return new CustomEvent(eventName, eventValue);
        }
    }
}
