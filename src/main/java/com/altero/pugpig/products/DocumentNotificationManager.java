/*
 * Posts one notification for each document in state 2, the state the picker labels as downloading.
 * The shared manager is created on first use and holds no state.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Tells the user, by a notification each, which documents are downloading.
 */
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
        // Documents in any other state get nothing, and notifications posted earlier are not
        // removed here.
        for (Document doc : DocumentManager.sharedManager().documents()) {
            if (doc.state() == 2) {
                // The id comes from the uuid's hash, so one document always gets the same id; the
                // title is the app name and the text is the localized format with the document
                // name.
                PPAppUtils.showNotification(doc.uuid().hashCode(), Application.context().getString(R.string.app_name),
                        String.format(PPStringUtils.getLocalizedString("pugpig_notification_downloading", "Downloading %s"),
                                doc.name()));
            }
        }
    }
}
