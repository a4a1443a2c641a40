// Stand-in for the Urban Airship SDK class com.urbanairship.AirshipReceiver (the SDK is not served).
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a push intent into a callback. The intent format of this stand-in:
 * <ul>
 * <li>action {@link #ACTION_PUSH_RECEIVED}, {@link #ACTION_NOTIFICATION_OPENED} or
 * {@link #ACTION_NOTIFICATION_DISMISSED} for a push; its extras are {@link #EXTRA_ALERT} (String),
 * {@link #EXTRA_ACTIONS} (a JSON object as a String, action name to value, e.g.
 * {"^d":"pugpig://download?editionID=X"}), {@link #EXTRA_NOTIFICATION_POSTED} (boolean, received
 * only), {@link #EXTRA_NOTIFICATION_ID} (int, opened and dismissed) and {@link #EXTRA_BUTTON_ID}
 * (String, opened by an action button only);</li>
 * <li>action {@link #ACTION_CHANNEL_CREATED} with {@link #EXTRA_CHANNEL_ID} (String), or
 * {@link #ACTION_CHANNEL_REGISTRATION_FAILED}, for the channel.</li>
 * </ul>
 * Other actions are ignored.
 */
public abstract class AirshipReceiver extends BroadcastReceiver
{
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_REGISTRATION_FAILED = "com.urbanairship.CHANNEL_REGISTRATION_FAILED";

    public static final String EXTRA_ALERT = "alert";
    public static final String EXTRA_ACTIONS = "actions";
    public static final String EXTRA_NOTIFICATION_POSTED = "notification_posted";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_BUTTON_ID = "button_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (ACTION_CHANNEL_CREATED.equals(action))
        {
            onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
        }
        else if (ACTION_CHANNEL_REGISTRATION_FAILED.equals(action))
        {
            onChannelRegistrationFailed(context);
        }
        else if (ACTION_PUSH_RECEIVED.equals(action))
        {
            onPushReceived(context, messageFromIntent(intent), intent.getBooleanExtra(EXTRA_NOTIFICATION_POSTED, false));
        }
        else if (ACTION_NOTIFICATION_OPENED.equals(action) || ACTION_NOTIFICATION_DISMISSED.equals(action))
        {
            NotificationInfo info = new NotificationInfo(messageFromIntent(intent), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
            // Whatever onNotificationOpened returns is dropped here. In the Urban Airship SDK, a
            // false return makes the receiver start the app's launcher activity, so in this stub
            // an unhandled open starts nothing.
            if (ACTION_NOTIFICATION_DISMISSED.equals(action))
                onNotificationDismissed(context, info);
            else if (buttonId == null)
                onNotificationOpened(context, info);
            else
                onNotificationOpened(context, info, new ActionButtonInfo(buttonId));
        }
    }

    private static PushMessage messageFromIntent(Intent intent)
    {
        Map<String, ActionValue> actions = new HashMap<String, ActionValue>();
        String json = intent.getStringExtra(EXTRA_ACTIONS);
        if (json != null)
        {
            try
            {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    actions.put(key, new ActionValue(object.get(key)));
                }
            }
            catch (JSONException e)
            {
                throw new IllegalArgumentException("Push actions are not a JSON object: " + json, e);
            }
        }
        return new PushMessage(intent.getStringExtra(EXTRA_ALERT), actions);
    }

    protected abstract void onChannelCreated(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, boolean notificationPosted);

    /**
     * Returns whether the app handled the open.
     */
    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo);

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo);

    protected abstract void onNotificationDismissed(Context context, NotificationInfo notificationInfo);

    public static class NotificationInfo
    {
        private final PushMessage message;
        private final int notificationId;

        public NotificationInfo(PushMessage message, int notificationId)
        {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage()
        {
            return message;
        }

        public int getNotificationId()
        {
            return notificationId;
        }
    }

    public static class ActionButtonInfo
    {
        private final String buttonId;

        public ActionButtonInfo(String buttonId)
        {
            this.buttonId = buttonId;
        }

        public String getButtonId()
        {
            return buttonId;
        }
    }
}
