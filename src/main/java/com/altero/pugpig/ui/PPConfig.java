/*
 * Loads the app configuration once from the config.json asset into a Dictionary and exposes typed
 * accessors over it. sharedConfig creates the single instance on first use from
 * Application.context(), so that context must be available by then. A missing or invalid file is
 * logged and gives an empty dictionary, leaving each accessor to return whatever its key lookup
 * yields. The version values are fixed constants, not read from the file.
 */
package com.altero.pugpig.ui;

import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's settings: the JSON file ConfigFileName in the assets, read once.
 */
public class PPConfig
{
    public static final String ConfigFileName = "config.json";

    private static final String VersionString = "1.0";
    private static final String VersionBuild = "1";

    private static PPConfig sharedConfig;

    private final Dictionary settings;

    private PPConfig(Dictionary settings)
    {
        this.settings = settings;
    }

    public static PPConfig sharedConfig()
    {
        // Created lazily on first call, and never reloaded afterwards.
        if (sharedConfig == null) {
            sharedConfig = new PPConfig(readSettings(Application.context()));
        }
        return sharedConfig;
    }

    private static Dictionary readSettings(Context context)
    {
        try (InputStream in = context.getAssets().open(ConfigFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the whole asset into memory before decoding it as UTF-8 text and parsing it
            // as one JSON object.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return (Dictionary) Dictionary.fromJSON(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            PPLog.Log("PPConfig: %s not read: %s", ConfigFileName, e.getMessage());
            return new Dictionary();
        }
    }

    /** The whole settings dictionary, for settings without an accessor of their own. */
    public Dictionary settings()
    {
        return settings;
    }

    public static String versionString()
    {
        return VersionString;
    }

    public static String versionBuild()
    {
        return VersionBuild;
    }

    public static String versionName()
    {
        // Combines the two constants, giving "1.0 (1)".
        return VersionString + " (" + VersionBuild + ")";
    }

    public static boolean isDevelopmentMode()
    {
        // Static, so it goes through sharedConfig and loads the file if needed.
        return sharedConfig().settings.boolForKey("Development Mode");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Dictionary> endpoints()
    {
        // Returns the stored list as it is; with no Endpoints key it is whatever objectForKey
        // returns for a missing key.
        return (ArrayList<Dictionary>) settings.objectForKey("Endpoints");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Dictionary> filterProviders()
    {
        return (ArrayList<Dictionary>) settings.objectForKey("Filter Providers");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Object> authProviders()
    {
        ArrayList<Object> providers = (ArrayList<Object>) settings.objectForKey("Auth Providers");
        // Unlike the other lists, a missing Auth Providers entry gives an empty list.
        return (providers != null) ? providers : new ArrayList<Object>();
    }

    /** The text sizes offered to the reader, smallest first. */
    public ArrayList<Float> fontSizes()
    {
        ArrayList<Float> sizes = new ArrayList<>();
        Object values = settings.objectForKey("Font Sizes");
        if (values instanceof ArrayList) {
            for (Object value : (ArrayList<?>) values) {
                // Every entry must be a JSON number; whole and fractional numbers both become
                // floats.
                sizes.add(((Number) value).floatValue());
            }
        }
        return sizes;
    }

    public int defaultAutoArchiveDuration()
    {
        return settings.integerForKey("Auto Archive Duration");
    }

    public boolean enableDocPicker()
    {
        return settings.boolForKey("Enable Document Picker");
    }

    public boolean enableAutoDocumentOpen()
    {
        return settings.boolForKey("Enable Auto Document Open");
    }

    public boolean enableScrapbooking()
    {
        return settings.boolForKey("Enable Scrapbooking");
    }

    public boolean enableAnalyticsOptOut()
    {
        return settings.boolForKey("Enable Analytics Opt Out");
    }

    public boolean openLinksInExternalBrowser()
    {
        return settings.boolForKey("Open Links In External Browser");
    }

    public Dictionary analyticsDictionary()
    {
        return (Dictionary) settings.objectForKey("Analytics");
    }

    public Dictionary pushProviderDictionary()
    {
        return (Dictionary) settings.objectForKey("Push Provider");
    }

    public Dictionary userDetails()
    {
        return (Dictionary) settings.objectForKey("User Details");
    }

    public String googlePlayPublicKey()
    {
        return StringUtils.stringByTrimmingWhitespaceCharacters((String) settings.objectForKey("Google Play Public Key"));
    }

    public Dictionary theme()
    {
        Dictionary theme = (Dictionary) settings.objectForKey("Theme");
        // A missing Theme gives an empty dictionary, so callers can look up keys without a null
        // check.
        return (theme != null) ? theme : new Dictionary();
    }
}
