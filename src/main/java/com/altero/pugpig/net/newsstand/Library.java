package com.altero.pugpig.net.newsstand;

public class Library
{
    private static Library sharedLibrary;
    private int activeConnectionCountLimit = 4;

    public static Library sharedLibrary()
    {
        if (sharedLibrary == null) {
            sharedLibrary = new Library();
        }
        return sharedLibrary;
    }

    private void setActiveConnectionCountLimit(int limit)
    {
        activeConnectionCountLimit = limit;
    }
}
