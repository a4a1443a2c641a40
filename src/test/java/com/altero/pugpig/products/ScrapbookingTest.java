package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPScrapbookDetailsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookingTest
{
    private FeedFixture feed;
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /** Saves pages 0 (Horizontal) and 1 (Vertical) of the July edition in the reader, then opens the scrapbook. */
    private ScrapbookingViewController openScrapbook()
    {
        host = new AppHost();
        host.launch(null);
        // 6000 ms lets start-up open the reader on the newest edition before the scrapbook button
        // is pressed.
        host.run(6000);
        DocumentViewController reader = (DocumentViewController) host.current();
        reader.findViewById(R.id.scrapbookButton).performClick();
        reader.findViewById(R.id.scrapbookButton).performClick();
        reader.pageControl().setPageNumber(1);
        reader.findViewById(R.id.scrapbookButton).performClick();
        assertTrue(FeedFixture.delegate().handleDeepLink(Uri.parse("pugpig://scrapbook")));
        host.run(300);
        return (ScrapbookingViewController) host.current();
    }

    private static String details(ScrapbookingViewController vc)
    {
        // Returns the text of the first child of the first PPScrapbookDetailsView in the
        // container, or null when none is attached. The text is the edition name, a newline, then
        // the page number counted from 1, so page 0 reads Page 1.
        ViewGroup container = vc.containerView();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PPScrapbookDetailsView) {
                return ((TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void deepLinkOpensSavedPagesWithDetailsCoverAndPaneModel()
    {
        Locale locale = Locale.getDefault();
        // Turkish case rules treat the letter i differently from English, so saving the pages
        // under this locale would expose any locale-dependent case change of the pane names. The
        // finally block restores the default so later tests are not affected.
        Locale.setDefault(new Locale("tr", "TR"));
        ScrapbookingViewController vc;
        try {
            vc = openScrapbook();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(2, vc.pageControl().dataSource().numberOfPages());
        assertFalse(vc.pageControl().isFullPageMode());
        assertEquals("July 2026\nPage 1", details(vc));
        vc.pageControl().setPageNumber(1);
        assertEquals("July 2026\nPage 2", details(vc));
        assertEquals(R.drawable.scrapbookcover, shadowOf(vc.pageControl().coverView().getDrawable()).getCreatedFromResId());
        // one Horizontal and one Vertical page, read in a Turkish locale: the tie goes to Horizontal
        assertTrue(vc.pageControl().showAllPanes());
    }

    @Test
    public void removingAfterConfirmingLeavesOneIsTrackedAndSurvivesRestart()
    {
        ScrapbookingViewController vc = openScrapbook();
        // Clearing the log first means only entries written by the removal below are counted.
        ShadowLog.clear();
        RoboMenu menu = new RoboMenu(vc);
        vc.onCreateOptionsMenu(menu);
        assertEquals("Scrapbook", menu.getItem(0).getTitle().toString());
        // Item 0, titled Scrapbook, opens a sheet whose first item removes page 0, the page on
        // screen.
        assertTrue(vc.onOptionsItemSelected(menu.getItem(0)));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, vc.pageControl().dataSource().numberOfPages());
        shadowOf(sheet).clickOnItem(0);
        assertEquals(1, vc.pageControl().dataSource().numberOfPages());
        // With only the Vertical page left, showAllPanes turns false.
        assertFalse(vc.pageControl().showAllPanes());
        assertEquals("July 2026\nPage 2", details(vc));
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            tracked |= item.msg.contains("KGLogAnalytics: EVENT: Remove from Scrapbook");
        }
        assertTrue(tracked);

        // Restarting the app and launching a new host reloads the scrapbook, which must still hold
        // only the Vertical page.
        TestApp.start();
        new AppHost().launch(null);
        Scrapbook scrapbook = FeedFixture.delegate().scrapbook();
        assertEquals(1, scrapbook.dataSource().numberOfPages());
        assertEquals(Arrays.asList("Vertical"), scrapbook.dataSource().propertiesForPageNumber(0, Scrapbook.PaneModelScheme));
    }

    @Test
    public void backGoesToPageZeroFirstThenCloses()
    {
        ScrapbookingViewController vc = openScrapbook();
        // Back from page 1 first returns to page 0 and keeps the screen open. Only a second back,
        // at page 0, finishes it.
        vc.pageControl().setPageNumber(1);
        vc.onBackPressed();
        assertEquals(0, vc.pageControl().pageNumber());
        assertFalse(vc.isFinishing());
        vc.onBackPressed();
        assertTrue(vc.isFinishing());
    }
}
