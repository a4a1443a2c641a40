package com.altero.pugpig.ui;

import android.widget.ListView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedPickerTest
{
    private static Dictionary endpoint(String name, String url)
    {
        Dictionary endpoint = new Dictionary();
        endpoint.setObject(name, "Name");
        endpoint.setObject(url, "URL");
        return endpoint;
    }

    @Test
    public void twoUnmatchedEndpointsAreOfferedByName() throws Exception
    {
        TestApp.start();
        ArrayList<Dictionary> endpoints = new ArrayList<>();
        endpoints.add(endpoint("UK edition", "http://127.0.0.1:18765/uk.xml"));
        endpoints.add(endpoint("US edition", "http://127.0.0.1:18765/us.xml"));
        PPConfig.sharedConfig().settings().setObject(endpoints, "Endpoints");
        AppHost host = new AppHost();
        host.launch(null);
        host.run(2000);

        assertTrue(host.current() instanceof FeedPickerViewController);
        assertTrue(host.screenTexts().containsAll(java.util.Arrays.asList("UK edition", "US edition")));
        host.writePng(new File("target-4/feedpicker.png"));

        ListView list = host.current().findViewById(R.id.feedList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.run(500);
        assertEquals("http://127.0.0.1:18765/us.xml", ((AppDelegate) Application.delegate()).activeEndpoint());
        assertTrue(host.current() instanceof StartViewController);
    }
}
