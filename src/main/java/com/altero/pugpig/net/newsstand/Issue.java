package com.altero.pugpig.net.newsstand;

public class Issue
{
    public static final String DownloadCompletedNotification = "KGIssueDownloadCompletedNotification";

    public String name;

    public String name()
    {
        return name;
    }
}
