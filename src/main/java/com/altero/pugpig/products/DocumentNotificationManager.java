package com.altero.pugpig.products;

public class DocumentNotificationManager
{
    private static DocumentNotificationManager sharedManager;

    public static DocumentNotificationManager sharedManager()
    {
        if (sharedManager == null) {
            sharedManager = new DocumentNotificationManager();
        }
        return sharedManager;
    }

    public void notifyAllDownloading()
    {
        throw new UnsupportedOperationException("issue 3: DocumentNotificationManager.notifyAllDownloading");
    }
}
