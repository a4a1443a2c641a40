package com.altero.pugpig.products;

import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.stubs.FeedServer;
import com.altero.pugpig.ui.PPConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest
{
    private FeedServer server;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        server = FeedServer.start(new File("stubs/feed"), new URL(PickerTest.Endpoint));
        PPConfig.sharedConfig().settings().setObject(new ArrayList<>(Arrays.asList(PickerTest.endpoint("Local", PickerTest.Endpoint))), "Endpoints");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void readerShowsRefreshedAgoTurnsPagesAndRefreshes() throws Exception
    {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(6000);
        DocumentViewController reader = (DocumentViewController) host.current();
        AppDelegate delegate = (AppDelegate) Application.delegate();
        TextView label = reader.findViewById(R.id.refreshedAgo);
        assertSame(label, delegate.refreshedAgoLabel);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Refreshed"));
        URL second = DocumentManager.sharedManager().currentlyReadingDocument().dataSource().urlForPageNumber(1);
        assertEquals(DocumentManager.sharedManager().currentlyReadingDocument().dataSource().urlForPageNumber(0).toExternalForm(),
                shadowOf(reader.pageControl().webView()).getLastLoadedUrl());
        host.writePng(new File("target-4/reader.png"));

        // a link to a page of the edition turns to it
        reader.pageControl().webView().getWebViewClient().shouldOverrideUrlLoading(reader.pageControl().webView(), second.toExternalForm());
        assertEquals(1, reader.pageControl().pageNumber());
        assertEquals(second, reader.currentPageURL());

        reader.findViewById(R.id.refreshButton).performClick();
        host.run(300);
        assertNull(delegate.refreshedAgoLabel);
        assertTrue(host.current() instanceof StartViewController);
    }
}
