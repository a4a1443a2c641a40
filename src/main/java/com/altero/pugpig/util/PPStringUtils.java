package com.altero.pugpig.util;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import java.util.Locale;

public class PPStringUtils
{
    /**
     * The app's string resource of that name, or the default when the app has none.
     */
    public static String getLocalizedString(String key, String defaultValue)
    {
        // Without a context, the default is returned.
        Context context = Application.context();
        if (context != null) {
            // getIdentifier returns 0 when the app has no string of that name.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return defaultValue;
    }

    /** Shows the localized string, read as HTML, in the view. */
    public static void setHTML(TextView view, String key, String defaultValue)
    {
        view.setText(Html.fromHtml(getLocalizedString(key, defaultValue), Html.FROM_HTML_MODE_LEGACY));
    }

    /** "Refreshed 5 minutes ago" for a time in milliseconds; empty when no time is known. */
    public static String getRelativeStringSince(long milliseconds)
    {
        // Zero or a negative time means no time is known.
        if (milliseconds <= 0) {
            return "";
        }
        long now = System.currentTimeMillis();
        // Anything under a minute reads as "just now", including times in the future, whose
        // difference is negative.
        CharSequence since = (now - milliseconds < DateUtils.MINUTE_IN_MILLIS)
                ? getLocalizedString("pugpig_label_just_now", "just now")
                : DateUtils.getRelativeTimeSpanString(milliseconds, now, DateUtils.MINUTE_IN_MILLIS);
        // The localized format must hold exactly one %s for the span.
        return String.format(getLocalizedString("pugpig_label_refreshed", "Refreshed %s"), since);
    }

    public static int intFromString(String s, int defaultValue)
    {
        try {
            // Surrounding spaces are allowed: " 12 " gives 12. Decimals and out-of-range values
            // give the default.
            return (s == null) ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The default is an int, widened to long.
     */
    public static long longFromString(String s, int defaultValue)
    {
        try {
            return (s == null) ? defaultValue : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Formats with fixed, locale-free conventions (a '.' decimal point). */
    public static String machineFormat(String format, Object... args)
    {
        // Locale.US keeps the '.' decimal point and ASCII digits, so the text reads back the same
        // on any device locale.
        return String.format(Locale.US, format, args);
    }

    /**
     * Reads a property string such as "primary; group=Weekly": entries split by ';' or ',',
     * each a key=value pair or a bare key, which reads as "true".
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String s)
    {
        Dictionary properties = new Dictionary();
        if (s != null) {
            // "primary; group=Weekly" gives primary=true and group=Weekly. Empty entries, as in
            // ";;", are skipped.
            for (String entry : s.split("[;,]")) {
                String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    int equals = trimmed.indexOf('=');
                    if (equals < 0) {
                        properties.setObject("true", trimmed);
                    } else {
                        // The split is at the first '=', so "a=b=c" gives a the value "b=c".
                        properties.setObject(trimmed.substring(equals + 1).trim(), trimmed.substring(0, equals).trim());
                    }
                }
            }
        }
        return properties;
    }
}
