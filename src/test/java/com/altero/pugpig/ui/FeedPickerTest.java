/*
 * Sets two endpoints built by FeedFixture.endpointEntry with a null third argument, then checks
 * two things. The app first shows FeedPickerViewController listing both names. Picking the second
 * row makes its URL the active endpoint and moves on to StartViewController.
 */
package com.altero.pugpig.ui;

import android.widget.ListView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedPickerTest
{
    @Test
    public void twoUnmatchedEndpointsAreOfferedByName() throws Exception
    {
        TestApp.start();
        ArrayList<Dictionary> endpoints = new ArrayList<>();
        endpoints.add(FeedFixture.endpointEntry("UK edition", "http://127.0.0.1:18765/uk.xml", null));
        endpoints.add(FeedFixture.endpointEntry("US edition", "http://127.0.0.1:18765/us.xml", null));
        PPConfig.sharedConfig().settings().setObject(endpoints, "Endpoints");
        AppHost host = new AppHost();
        host.launch(null);
        host.run(2000);

        assertTrue(host.current() instanceof FeedPickerViewController);
        assertTrue(host.screenTexts().containsAll(java.util.Arrays.asList("UK edition", "US edition")));

        ListView list = host.current().findViewById(R.id.feedList);
        // performItemClick takes a row view, so one is built from the adapter for position 1, the
        // US edition, with id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The 500 ms run gives the app time to store the choice and start the next screen.
        host.run(500);
        assertEquals("http://127.0.0.1:18765/us.xml", ((AppDelegate) Application.delegate()).activeEndpoint());
        assertTrue(host.current() instanceof StartViewController);
    }
}
