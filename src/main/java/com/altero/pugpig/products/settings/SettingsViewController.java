/*
 * Lists the reader settings and opens one option at a time in a DetailViewController, either from
 * a tap or from an intent extra. options() builds each setting as an Option whose value() and
 * apply() read and write the AppDelegate, and viewDidLoad shows their titles in the same order.
 * The intent is read once the list exists and again whenever a new intent arrives through
 * setIntent. The loaded flag keeps those two paths in order.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The list of reading settings. The MENU_OPTION_INDEX or MENU_OPTION_TITLE extra of the intent
 * (as AppDelegate puts it) picks an option and opens its DetailViewController.
 */
public class SettingsViewController extends AppCompatViewController {

    /**
     * Intent extra keys: an int position in the options list, or an option title matched without
     * regard to case.
     */
    static final String MenuIndex = "MENU_OPTION_INDEX";
    static final String MenuTitle = "MENU_OPTION_TITLE";

    /**
     * One option: a list of choices, a switch (no choices, value 1 or 0), a single action (one
     * choice) or, with an auth provider, its sign-in.
     */
    public static class Option {
        public final String title;
        public final String[] choices;
        public final PPPugpigAuthorisation auth;

        Option(String title, String[] choices, PPPugpigAuthorisation auth) {
            this.title = title;
            this.choices = choices;
            this.auth = auth;
        }

        /** The index of the current choice (-1 for none), or 1/0 for a switch. */
        public int value() {
            // The default -1 means no current choice; Reset does not override it, so it never
            // shows a selection.
            return -1;
        }

        /** Applies a choice; false when the change is refused. */
        public boolean apply(int value) {
            // The default refuses every change; each option built in options() overrides this.
            return false;
        }
    }

    /**
     * Built once in viewDidLoad; list positions and intent indexes both refer to this order.
     */
    private ArrayList<Option> options;
    /**
     * Becomes true only after options is filled, so setIntent cannot reach showMenuOption while
     * options is still null.
     */
    private boolean loaded = false;

    public SettingsViewController() {
        super(R.layout.settings);
    }

    /**
     * Builds the options in display order: Text Size (when configured), Night Mode, Auto Archive,
     * the two download switches, then Reset.
     */
    ArrayList<Option> options() {
        final AppDelegate delegate = (AppDelegate) Application.delegate();
        ArrayList<Option> list = new ArrayList<>();

        ArrayList<Float> sizes = PPConfig.sharedConfig().fontSizes();
        // Without configured font sizes Text Size is left out, so every later option moves up one
        // index; Night Mode is then index 0.
        if (sizes.size() > 0) {
            String[] names = new String[sizes.size()];
            for (int i = 0; i < names.length; i++) {
                // Each size is shown without decimals, so a configured 16.0 appears as "16".
                names[i] = PPStringUtils.machineFormat("%.0f", sizes.get(i));
            }
            list.add(new Option("Text Size", names, null) {
                public int value() { return delegate.contentFontSize(); }
                public boolean apply(int value) { return delegate.setContentFontSize(value); }
            });
        }
        list.add(new Option("Night Mode", null, null) {
            public int value() { return PugpigProducts.contentNightMode() ? 1 : 0; }
            public boolean apply(int value) { return delegate.setNightMode(value == 1); }
        });

        // days to keep editions; the current duration (the configured default) is always offered
        final ArrayList<Integer> days = new ArrayList<>(Arrays.asList(0, 7, 14, 30, 60, 90));
        // A configured duration missing from the standard list is added in sorted place; for 45
        // the list becomes 0, 7, 14, 30, 45, 60, 90, and value() can then always find it.
        if (!days.contains(delegate.autoArchiveDuration())) {
            days.add(delegate.autoArchiveDuration());
            Collections.sort(days);
        }
        String[] names = new String[days.size()];
        for (int i = 0; i < names.length; i++) {
            // Zero or negative days read "Never", others "N days", so the names line up index for
            // index with days.
            names[i] = (days.get(i) <= 0) ? "Never" : days.get(i) + " days";
        }
        list.add(new Option("Auto Archive", names, null) {
            // The current duration's position in days is the selected choice index.
            public int value() { return days.indexOf(delegate.autoArchiveDuration()); }
            public boolean apply(int value) {
                // The choice index is mapped back through the same captured days list to a number
                // of days.
                delegate.setAutoArchiveDuration(days.get(value));
                return true;
            }
        });

        list.add(new Option("Automatic Downloads on Wi-Fi", null, null) {
            public int value() { return delegate.allowWifiAutomaticDownloads() ? 1 : 0; }
            public boolean apply(int value) {
                delegate.setAllowWifiAutomaticDownloads(value == 1);
                return true;
            }
        });
        list.add(new Option("Automatic Downloads on Mobile Data", null, null) {
            public int value() { return delegate.allowMobileAutomaticDownloads() ? 1 : 0; }
            public boolean apply(int value) {
                delegate.setAllowMobileAutomaticDownloads(value == 1);
                return true;
            }
        });
        // A single choice makes this an action; choosing it calls the delegate's reset.
        list.add(new Option("Reset", new String[] { "Reset" }, null) {
            public boolean apply(int value) {
                delegate.reset();
                return true;
            }
        });
        return list;
    }

    @Override
    public void viewDidLoad() {
        setTitle("Settings");
        // Titles are copied in the order of options, so a clicked position indexes options
        // directly.
        options = options();
        String[] titles = new String[options.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = options.get(i).title;
        }
        ListView list = (ListView) findViewById(R.id.settingsList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openOption(options.get(position));
            }
        });
        // Set only after the list and its listener exist.
        loaded = true;
        // Handles the extra of the intent that launched this screen.
        showMenuOption(getIntent());
    }

    // AppDelegate hands a running screen the new intent through setIntent: act on it at once.
    @Override
    public void setIntent(Intent intent) {
        // Before viewDidLoad the intent is only stored; viewDidLoad reads it later through
        // getIntent.
        super.setIntent(intent);
        if (loaded) {
            showMenuOption(intent);
        }
    }

    private void showMenuOption(Intent intent) {
        int index = intent.getIntExtra(MenuIndex, -1);
        String title = intent.getStringExtra(MenuTitle);

        // A matching title replaces the index extra; the loop does not stop early, so the last
        // matching option wins.
        for (int i = 0; (title != null) && (i < options.size()); i++) {
            if (title.equalsIgnoreCase(options.get(i).title)) {
                index = i;
            }
        }
        // Without either extra the index stays -1, and any index outside the list opens nothing.
        if ((index >= 0) && (index < options.size())) {
            openOption(options.get(index));
        }
    }

    private void openOption(final Option option) {
        // The option reaches the DetailViewController through the onLoad callback, which runs with
        // the loaded controller.
        presentViewController(ViewLauncher.launcherForClass(DetailViewController.class).onLoad(
                new RunnableWith<DetailViewController>() {
                    @Override
                    public void run(DetailViewController vc) {
                        vc.showOption(option);
                    }
                }));
    }
}
