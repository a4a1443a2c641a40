// Stand-in for the Urban Airship SDK class com.urbanairship.AirshipConfigOptions (the SDK is not served).
package com.urbanairship;

/**
 * The options an Autopilot gives for take-off; they are kept as they were set on the Builder.
 */
public class AirshipConfigOptions
{
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final String gcmSender;
    public final int notificationIcon;

    private AirshipConfigOptions(Builder builder)
    {
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        gcmSender = builder.gcmSender;
        notificationIcon = builder.notificationIcon;
    }

    public static class Builder
    {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private String gcmSender;
        private int notificationIcon;

        public Builder setDevelopmentAppKey(String value)
        {
            developmentAppKey = value;
            return this;
        }

        public Builder setDevelopmentAppSecret(String value)
        {
            developmentAppSecret = value;
            return this;
        }

        public Builder setProductionAppKey(String value)
        {
            productionAppKey = value;
            return this;
        }

        public Builder setProductionAppSecret(String value)
        {
            productionAppSecret = value;
            return this;
        }

        public Builder setInProduction(boolean value)
        {
            inProduction = value;
            return this;
        }

        public Builder setGcmSender(String value)
        {
            gcmSender = value;
            return this;
        }

        public Builder setNotificationIcon(int value)
        {
            notificationIcon = value;
            return this;
        }

        public AirshipConfigOptions build()
        {
            return new AirshipConfigOptions(this);
        }
    }
}
