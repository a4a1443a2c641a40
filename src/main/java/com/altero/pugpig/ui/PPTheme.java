package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's look: the "Theme" dictionary of the settings, with colours as "#RRGGBB" or
 * "#AARRGGBB" strings, images as drawable names, fonts as asset paths.
 */
public class PPTheme
{
    /** What colorForKey gives for a colour that is not set. */
    public static final int UnsetColor = 0x010101;

    /**
     * Built from the shared config's theme on first use, then kept; a later change to that config
     * does not reach it.
     */
    private static PPTheme currentTheme;

    private final Dictionary values;
    /**
     * Content fonts by asset path, filled by registerContentFonts; a path listed twice keeps its
     * last load.
     */
    private final HashMap<String, Typeface> contentFonts = new HashMap<>();

    private PPTheme(Dictionary values)
    {
        this.values = values;
    }

    public static PPTheme currentTheme()
    {
        if (currentTheme == null) {
            currentTheme = new PPTheme(PPConfig.sharedConfig().theme());
        }
        return currentTheme;
    }

    public int colorForKey(String key)
    {
        return colorForKey(key, UnsetColor);
    }

    public int colorForKey(String key, int defaultColor)
    {
        Object value = values.objectForKey(key);
        // Only strings are parsed; a number or other value gives the default, and so does an
        // unparseable string, after a log line.
        if (value instanceof String) {
            try {
                return Color.parseColor(((String) value).trim());
            } catch (IllegalArgumentException e) {
                PPLog.Log("PPTheme: %s is no colour: %s", key, value);
            }
        }
        return defaultColor;
    }

    /** The drawable named by the key, or 0. */
    public int imageForKey(String key)
    {
        // The value must be a string or absent; an unknown drawable name also gives 0.
        String name = (String) values.objectForKey(key);
        Context context = Application.context();
        return (name == null) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public boolean isPhone()
    {
        // A smallest width below 600dp counts as a phone, whatever the orientation.
        return Application.context().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * A label styled by the theme: "<name>.TextColor" (else black or white, whichever reads on
     * the background), "<name>.FontSize" (else the given size) and "<name>.Font".
     */
    public TextView labelWithName(String name, float defaultSize, int background)
    {
        TextView label = new TextView(Application.topActivity() != null ? Application.topActivity() : Application.context());
        int textColor = colorForKey(name + ".TextColor");
        // A "#RRGGBB" colour gets full alpha, so only "#00010101" could match UnsetColor and be
        // taken as unset.
        if (textColor == UnsetColor) {
            // Weighted brightness in thousandths, 0 to 255. Grey 128 gives exactly 128, which is
            // not light, so the text is white; yellow (255,255,0) gives 225, so black. An unset
            // background counts as light.
            boolean light = (background == UnsetColor)
                    || ((Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000 > 128);
            textColor = light ? Color.BLACK : Color.WHITE;
        }
        label.setTextColor(textColor);
        Object size = values.objectForKey(name + ".FontSize");
        // Only a number sets the size; a string is ignored.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (size instanceof Number) ? ((Number) size).floatValue() : defaultSize);
        Typeface font = fontForKey(name + ".Font");
        if (font != null) {
            label.setTypeface(font);
        }
        return label;
    }

    private Typeface fontForKey(String key)
    {
        String path = (String) values.objectForKey(key);
        try {
            return (path == null) ? null : Typeface.createFromAsset(Application.context().getAssets(), path);
        } catch (RuntimeException e) {
            PPLog.Log("PPTheme: font %s not found", path);
            return null;
        }
    }

    /** Loads the fonts listed under "Content Fonts" (asset paths), for the content to use. */
    public void registerContentFonts()
    {
        Object fonts = values.objectForKey("Content Fonts");
        // Anything but a list is ignored; a non-string entry fails its cast, is caught and logged
        // like a missing font.
        if (fonts instanceof ArrayList) {
            for (Object path : (ArrayList<?>) fonts) {
                try {
                    contentFonts.put((String) path, Typeface.createFromAsset(Application.context().getAssets(), (String) path));
                    PPLog.Log("PPTheme: content font %s registered", path);
                } catch (RuntimeException e) {
                    PPLog.Log("PPTheme: content font %s not found", path);
                }
            }
        }
    }

    /** Colours the search box by "<prefix>.SearchTextColor" and "<prefix>.SearchBackgroundColor", where set. */
    public void styleSearchControl(SearchControl searchControl, String prefix)
    {
        int textColor = colorForKey(prefix + ".SearchTextColor");
        if (textColor != UnsetColor) {
            searchControl.setTextColor(textColor);
        }
        int background = colorForKey(prefix + ".SearchBackgroundColor");
        if (background != UnsetColor) {
            searchControl.setBackgroundColor(background);
        }
    }

    /** Colours the sound player by "<prefix>.SoundPlayerBackgroundColor", where set. */
    public void styleSoundPlayer(android.view.View soundPlayer, String prefix)
    {
        int background = colorForKey(prefix + ".SoundPlayerBackgroundColor");
        if (background != UnsetColor) {
            soundPlayer.setBackgroundColor(background);
        }
    }

    /** Locks the screen to "Portrait" or "Landscape" when the theme says so under the key. */
    public void setOrientation(Activity activity, String key)
    {
        // The value must be a string or absent; any other word leaves the requested orientation as
        // it was.
        String orientation = (String) values.objectForKey(key);
        if ("Portrait".equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("Landscape".equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
