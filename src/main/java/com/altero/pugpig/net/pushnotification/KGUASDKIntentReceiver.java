/*
 * Receives Airship channel and push events, logs them, and turns a push's deep link into an
 * AppService start. Received and opened messages both read the link from the message's "^d"
 * action; received pushes pass it through PPDeepLinkUtils.deepLinkReceivedUri and act only when
 * that gives a URI, while opened notifications, from the body or an action button, use
 * deepLinkClickedUri and start the service even with a null URI.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

public class KGUASDKIntentReceiver extends AirshipReceiver
{

    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId)
    {
        PPLog.Log("Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context)
    {
        PPLog.Log("KGUASDKIntentReceiver: Channel registration failed.");
    }

    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted)
    {
        PPLog.Log("Received push message. Alert: " + message.getAlert() + ". posted notification: " + notificationPosted);
        handlePushReceive(message);
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo)
    {
        PPLog.Log("Notification opened. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());
        // Both open callbacks share one path, so a button tap and a body tap act on the same link.
        return handlePushOpened(notificationInfo.getMessage());
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo)
    {
        PPLog.Log("Notification action button opened. Button ID: " + actionButtonInfo.getButtonId() + ". NotificationId: " + notificationInfo.getNotificationId());
        return handlePushOpened(notificationInfo.getMessage());
    }

    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo)
    {
        PPLog.Log("Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert() + ". Notification ID: " + notificationInfo.getNotificationId());
    }

    private String getDeepLink(@NonNull PushMessage message)
    {
        // Null when the message has no "^d" action; otherwise that action's value as a string.
        ActionValue deepLinkAction = message.getActions().get("^d");
        return deepLinkAction != null ? deepLinkAction.getString() : null;
    }

    private void handlePushReceive(@NonNull PushMessage message)
    {
        // When no URI comes back, the push is only logged by onPushReceived.
        final Uri deepLinkUri = PPDeepLinkUtils.deepLinkReceivedUri(getDeepLink(message));
        if (deepLinkUri != null)
        {
            PPLog.Log("KGUASDKIntentReceiver: push received, acting on URL: %s", deepLinkUri);
            openDeepLink(deepLinkUri);
        }
    }

    private boolean handlePushOpened(@NonNull PushMessage message)
    {
        // Unlike handlePushReceive there is no null check: the service is started and true
        // returned whatever URI comes back.
        final Uri deepLinkUri = PPDeepLinkUtils.deepLinkClickedUri(getDeepLink(message));

        PPLog.Log("KGUASDKIntentReceiver: push opened, acting on URL: %s", deepLinkUri);
        openDeepLink(deepLinkUri);
        return true;
    }

    /**
     * The link travels as the intent's data to AppService, started with the application context so
     * it does not depend on the receiver's context.
     */
    private void openDeepLink(Uri deepLinkUri)
    {
        Context appContext = Application.context();
        Intent viewIntent = new Intent(appContext, AppService.class);
        viewIntent.setData(deepLinkUri);
        appContext.startService(viewIntent);
    }
}
