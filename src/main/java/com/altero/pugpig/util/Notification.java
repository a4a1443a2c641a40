package com.altero.pugpig.util;

/**
 * A notification posted through NotificationCenter: its name and the object that posted it.
 */
public class Notification
{
    /**
     * Fixed at construction; object is null when the post named no sender.
     */
    private final String name;
    private final Object object;

    public Notification(String name, Object object)
    {
        this.name = name;
        this.object = object;
    }

    public String name()
    {
        return name;
    }

    public Object object()
    {
        return object;
    }
}
