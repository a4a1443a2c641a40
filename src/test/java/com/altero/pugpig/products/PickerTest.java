package com.altero.pugpig.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.stubs.FeedServer;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest
{
    static final String Endpoint = "http://127.0.0.1:18764/feed.xml";
    private FeedServer server;
    private AppHost host = new AppHost();

    /** The stand-in's feed, its editions grouped "Monthly" (two) and "Brochures" (the PDF); a picker with the configured filters. */
    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        File root = Files.createTempDirectory("feed").toFile();
        for (String path : new String[] {"editions/july/pages.xml", "editions/july/cover.html", "editions/july/news.html",
                "editions/july/features.html", "editions/brochure.pdf"}) {
            new File(root, path).getParentFile().mkdirs();
            Files.copy(new File("stubs/feed/" + path).toPath(), new File(root, path).toPath());
        }
        String feed = new String(Files.readAllBytes(new File("stubs/feed/feed.xml").toPath()), "UTF-8")
                .replace("term=\"primary\"", "term=\"primary; group=Monthly\"")
                .replace("<link rel=\"http://opds-spec.org/acquisition/subscribe\"", "<category scheme=\"http://schema.pugpig.com/attributes\" term=\"group=Monthly\"/><link rel=\"http://opds-spec.org/acquisition/subscribe\"")
                .replace("<link rel=\"http://opds-spec.org/acquisition\" type=\"application/pdf\"", "<category scheme=\"http://schema.pugpig.com/attributes\" term=\"group=Brochures\"/><link rel=\"http://opds-spec.org/acquisition\" type=\"application/pdf\"");
        Files.write(new File(root, "feed.xml").toPath(), feed.getBytes("UTF-8"));
        server = FeedServer.start(root, new URL(Endpoint));
        Dictionary settings = PPConfig.sharedConfig().settings();
        settings.setObject(new ArrayList<>(Arrays.asList(endpoint("Local", Endpoint))), "Endpoints");
        settings.setObject(true, "Enable Document Picker");
        ArrayList<Dictionary> filters = new ArrayList<>();
        for (String name : new String[] {"PPAllDocumentFilter", "PPDownloadedDocumentFilter", "PPGroupedDocumentFilter"}) {
            Dictionary filter = new Dictionary();
            filter.setObject(name, "Class");
            filters.add(filter);
        }
        settings.setObject(filters, "Filter Providers");
    }

    static Dictionary endpoint(String name, String url)
    {
        Dictionary endpoint = new Dictionary();
        endpoint.setObject(name, "Name");
        endpoint.setObject(url, "URL");
        return endpoint;
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private ArrayList<String> listed()
    {
        ListView list = host.current().findViewById(R.id.documentList);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Document) list.getAdapter().getItem(i)).name());
        }
        return names;
    }

    private void choose(String name)
    {
        ListView list = host.current().findViewById(R.id.documentList);
        int position = listed().indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void chooseFilter(int index)
    {
        ((Spinner) host.current().findViewById(R.id.filterSpinner)).setSelection(index);
        host.run(200);
    }

    private Document document(String name)
    {
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (document.name().equals(name)) {
                return document;
            }
        }
        return null;
    }

    @Test
    public void pickerListsFiltersDownloadsAndOpens() throws Exception
    {
        host.launch(null);
        host.run(3000);
        assertTrue(host.current() instanceof DocumentPickerViewController);
        assertEquals(Arrays.asList("July 2026", "June 2026 (subscribers)", "Summer brochure (PDF)"), listed());
        Spinner spinner = host.current().findViewById(R.id.filterSpinner);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Monthly", spinner.getAdapter().getItem(2));
        assertEquals("Brochures", spinner.getAdapter().getItem(3));
        host.writePng(new File("target-4/picker.png"));

        choose("July 2026");
        host.run(3000);
        assertEquals(5, document("July 2026").state());
        chooseFilter(1);
        assertEquals(Arrays.asList("July 2026"), listed());
        chooseFilter(2);
        assertEquals(Arrays.asList("July 2026", "June 2026 (subscribers)"), listed());

        choose("July 2026");
        host.run(500);
        DocumentViewController reader = (DocumentViewController) host.current();
        assertEquals(document("July 2026").dataSource().urlForPageNumber(0).toExternalForm(),
                shadowOf(reader.pageControl().webView()).getLastLoadedUrl());

        ((AppDelegate) Application.delegate()).handleDeepLink(Uri.parse("pugpig://storefront"));
        host.run(500);
        assertTrue(host.current() instanceof DocumentPickerViewController);
        assertEquals(2, ((AppDelegate) Application.delegate()).docPickerFilterIndex());
    }

    @Test
    public void storefrontLinkBeforeAnyScreenShowsThePicker()
    {
        host.launch("pugpig://storefront");
        host.run(3000);
        assertTrue(host.current() instanceof DocumentPickerViewController);
    }

    @Test
    public void pdfEditionOpensOutsideElseWarns()
    {
        host.launch(null);
        host.run(3000);
        choose("Summer brochure (PDF)");
        host.run(3000);
        Document pdf = document("Summer brochure (PDF)");
        assertEquals(5, pdf.state());

        ((AppDelegate) Application.delegate()).openDocument(pdf);
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.dataSource().urlForPageNumber(0).toExternalForm(), view.getData().toString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AppDelegate) Application.delegate()).openDocument(pdf);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please note to view this edition you will need a third party PDF reader installed on your device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
