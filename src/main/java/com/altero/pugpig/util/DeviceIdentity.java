package com.altero.pugpig.util;

import java.util.UUID;

/**
 * An identity for this installation: made once and kept in the preferences.
 */
public class DeviceIdentity
{
    private static final String key = "PPDeviceIdentity";

    public static String deviceIdentity()
    {
        UserDefaults defaults = new UserDefaults();
        String identity = defaults.stringForKey(key);
        // The first call makes a random UUID and writes it at once; cleared preferences give a new
        // one.
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            defaults.setObject(identity, key);
            defaults.synchronize();
        }
        return identity;
    }
}
