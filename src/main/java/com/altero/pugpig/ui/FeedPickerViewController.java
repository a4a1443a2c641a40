/*
 * Lists the configured endpoints by name and, on a tap, hands the chosen endpoint's URL to the
 * AppDelegate's resetActiveEndpoint. Names come from PPConfig in the same order, so a list
 * position is also an index into endpoints.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * The configured endpoints by name; the one chosen becomes the active endpoint.
 */
public class FeedPickerViewController extends AppCompatViewController
{
    public FeedPickerViewController()
    {
        super(R.layout.feedpicker);
    }

    @Override
    public void viewDidLoad()
    {
        setTitle(PPStringUtils.getLocalizedString("pugpig_title_choose_feed", "Choose a feed"));
        final ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        ArrayList<String> names = new ArrayList<>();
        for (Dictionary endpoint : endpoints) {
            String name = (String) endpoint.objectForKey("Name");
            // An endpoint without a Name is listed under its URL.
            names.add((name != null) ? name : (String) endpoint.objectForKey("URL"));
        }
        ListView list = (ListView) findViewById(R.id.feedList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ((AppDelegate) Application.delegate()).resetActiveEndpoint((String) endpoints.get(position).objectForKey("URL"));
            }
        });
    }
}
