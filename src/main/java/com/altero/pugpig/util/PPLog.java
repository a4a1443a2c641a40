package com.altero.pugpig.util;

import android.util.Log;

/**
 * The app's log: each line is formatted with String.format and written to the Android log.
 */
public class PPLog
{
    private static final String TAG = "Pugpig";

    public static void Log(String format, Object... args)
    {
        // A '%' in the format must start a valid specifier with a matching argument, or
        // String.format throws.
        Log.i(TAG, String.format(format, args));
    }
}
