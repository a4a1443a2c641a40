// Stand-in for android.support.v7.app.NotificationCompat (appcompat-v7, not served): the
// builder setters that the app calls, handed on to the platform's Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat
{
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;

    /** The channel that notifications are posted on (Android 8 and later need one). */
    public static final String DEFAULT_CHANNEL_ID = "default";

    public static class Builder
    {
        private final Notification.Builder builder;

        /**
         * Unlike the support library builder, this one creates a "default" notification channel
         * when none exists and always builds on it, which needs the Android 8 channel APIs.
         */
        public Builder(Context context)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon)
        {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setColor(int argb)
        {
            builder.setColor(argb);
            return this;
        }

        public Builder setCategory(String category)
        {
            builder.setCategory(category);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
