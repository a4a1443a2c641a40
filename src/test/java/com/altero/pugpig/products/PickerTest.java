/*
 * Robolectric tests of the document picker: listing the fixture's editions, narrowing them with
 * filters, downloading and opening them, returning through a storefront link, and opening a PDF
 * edition in an outside app. Setup enables the picker and sets three filter providers by class
 * name before any test launches the host. Helpers read and click the picker's list by document
 * name and look documents up in DocumentManager.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest
{
    private FeedFixture feed;
    private AppHost host = new AppHost();

    /** The stand-in's feed (editions grouped "Monthly" and "Brochures"); a picker with the configured filters. */
    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
        Dictionary settings = PPConfig.sharedConfig().settings();
        settings.setObject(true, "Enable Document Picker");
        ArrayList<Dictionary> filters = new ArrayList<>();
        for (String name : new String[] {"PPAllDocumentFilter", "PPDownloadedDocumentFilter", "PPGroupedDocumentFilter"}) {
            Dictionary filter = new Dictionary();
            filter.setObject(name, "Class");
            filters.add(filter);
        }
        settings.setObject(filters, "Filter Providers");
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /**
     * Reads the adapter's items as Document objects in list order. The current screen must contain
     * documentList.
     */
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
        // The position comes from the listed names, so the name must be in the current filtered
        // list.
        int position = listed().indexOf(name);
        // Builds the row's view and passes the position as both position and id, as a tap on that
        // row would report them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void chooseFilter(int index)
    {
        ((Spinner) host.current().findViewById(R.id.filterSpinner)).setSelection(index);
        // Runs the host for 200 ms so the spinner's selection reaches the list before the list is
        // read.
        host.run(200);
    }

    private Document document(String name)
    {
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (document.name().equals(name)) {
                return document;
            }
        }
        // Returns null when no document has that name.
        return null;
    }

    @Test
    public void pickerListsFiltersDownloadsAndOpens() throws Exception
    {
        host.launch(null);
        host.run(3000);
        assertTrue(host.current() instanceof DocumentPickerViewController);
        // Before any filter is chosen, all three editions of the feed are listed.
        assertEquals(Arrays.asList("July 2026", "June 2026 (subscribers)", "Summer brochure (PDF)"), listed());
        Spinner spinner = host.current().findViewById(R.id.filterSpinner);
        // Three providers give four spinner entries: the grouped provider adds one entry per
        // group, Monthly at 2 and Brochures at 3.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Monthly", spinner.getAdapter().getItem(2));
        assertEquals("Brochures", spinner.getAdapter().getItem(3));

        choose("July 2026");
        host.run(3000);
        assertEquals(5, document("July 2026").state());
        // Index 1 narrows the list to the one edition downloaded just above.
        chooseFilter(1);
        assertEquals(Arrays.asList("July 2026"), listed());
        // Index 2 is the Monthly group, which holds both monthly editions whether or not they are
        // downloaded.
        chooseFilter(2);
        assertEquals(Arrays.asList("July 2026", "June 2026 (subscribers)"), listed());

        // Choosing the edition a second time, now that it is at state 5, opens it in the reader at
        // page 0.
        choose("July 2026");
        host.run(500);
        DocumentViewController reader = (DocumentViewController) host.current();
        assertEquals(document("July 2026").dataSource().urlForPageNumber(0).toExternalForm(),
                shadowOf(reader.pageControl().webView()).getLastLoadedUrl());

        ((AppDelegate) Application.delegate()).handleDeepLink(Uri.parse("pugpig://storefront"));
        host.run(500);
        assertTrue(host.current() instanceof DocumentPickerViewController);
        // The picker reopens with the Monthly filter, the last one chosen, still selected.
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
        // Idling the main looper lets queued main-thread work finish before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.dataSource().urlForPageNumber(0).toExternalForm(), view.getData().toString());

        // From here on, Robolectric refuses to start an activity that no installed app resolves,
        // so opening the PDF takes the warning path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AppDelegate) Application.delegate()).openDocument(pdf);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please note to view this edition you will need a third party PDF reader installed on your device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
