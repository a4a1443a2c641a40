/*
 * Starts the app from an intent without a screen of its own. On creation it initialises app
 * utilities and the shared delegate. Each start command then reads the intent's URI, logs a
 * background push to analytics when the URI's triggered_by_push parameter is true, and passes the
 * URI to the delegate as a deep link. If the delegate doesn't handle it, the splash screen is
 * shown instead.
 */
package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;

public class AppService extends Service {
    private AppDelegate appDelegate;
    @Override
    public void onCreate() {
        PPAppUtils.initialise(this);

        appDelegate = (AppDelegate) Application.delegate();
        appDelegate.init();

        PPLog.Log("AppService: Service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri data = intent == null ? null : intent.getData();
        boolean isSilentNotification = false;
        if (null != data) {
            isSilentNotification = data.getBooleanQueryParameter("triggered_by_push", false);
        }
        if (isSilentNotification) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }
        if(!appDelegate.handleDeepLink(data)){
            appDelegate.showSplashScreen();
        }

        PPLog.Log("AppService: Service finished for %d", startId);
        // stopSelf(startId) stops the service only if this is the latest start request, so a newer
        // pending command keeps it running.
        this.stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
