package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.UserDefaults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest
{
    private final AppHost host = new AppHost();
    /**
     * Counts PPTextSizeChangeNotification deliveries to textSizeChanged.
     */
    private int textSizeChanges = 0;
    private FeedFixture feed;

    /** The app running on the stand-in's feed, with a document picker for the settings to open over. */
    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        feed = new FeedFixture().start();
        PPConfig.sharedConfig().settings().setObject(true, "Enable Document Picker");
        host.launch(null);
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    /**
     * This method is only reached through the name passed to NotificationCenter.addObserver, so
     * the compiler sees no caller.
     */
    @SuppressWarnings("unused")
    private void textSizeChanged(Notification notification)
    {
        textSizeChanges++;
    }

    private Activity link(String link)
    {
        PugpigProducts.handleURI(Uri.parse(link));
        host.run(100);
        return host.current();
    }

    private static void choose(ListView list, int position)
    {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void textSizeAndNightModeAreStoredRefusedWithinHalfASecondAndTakenByTheOpenPage()
    {
        FeedFixture.waitFor(host, () -> (host.current() instanceof DocumentPickerViewController) && !DocumentManager.sharedManager().documents().isEmpty());
        Document july = DocumentManager.sharedManager().documents().get(0);
        FeedFixture.download(july);
        ((AppDelegate) Application.delegate()).openDocument(july);
        host.run(500);
        WebView page = ((DocumentViewController) host.current()).pageControl().webView();
        // 16 is the page's default font size before any setting changes.
        assertEquals(16, page.getSettings().getDefaultFontSize());

        NotificationCenter.addObserver(this, "textSizeChanged", "PPTextSizeChangeNotification", null);
        ListView sizes = link("pugpig://settings?index=0").findViewById(R.id.detailChoices);
        // Row 2 of the size list stores fontSize 18 and posts exactly one text-size notification.
        choose(sizes, 2);
        host.run(0);
        assertEquals(18f, new UserDefaults().floatForKey("fontSize"), 0f);
        assertEquals(1, textSizeChanges);

        // This choice comes within half a second of the last change, so it is refused: fontSize
        // stays 18, row 2 stays checked, and a night mode change is refused as well.
        choose(sizes, 3);
        assertEquals(18f, new UserDefaults().floatForKey("fontSize"), 0f);
        assertEquals(2, sizes.getCheckedItemPosition());
        assertFalse(PugpigProducts.setContentNightMode(true));

        // After 600 ms the half-second window has passed and night mode is accepted. The font size
        // change right after it is refused by the new window until another 600 ms pass.
        host.run(600);
        assertTrue(PugpigProducts.setContentNightMode(true));
        assertTrue(PugpigProducts.contentNightMode());
        assertFalse(PugpigProducts.setContentFontSize(3));
        host.run(600);
        assertTrue(PugpigProducts.setContentFontSize(3));
        assertEquals(3, PugpigProducts.contentFontSize());
        // Content font size 3 gives the page a default font size of 22, and night mode applies a
        // colour rule through evaluated JavaScript.
        assertEquals(22, page.getSettings().getDefaultFontSize());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("color:#E0E0E0"));
    }

    @Test
    public void archiveAndDownloadSettingsSurviveARestartAndAreRead() throws Exception
    {
        // Picks row 1 of the settings found by the title Auto Archive. After the restart, the
        // delegate reads this back as autoArchiveDuration 7.
        choose((ListView) link("pugpig://settings?title=Auto%20Archive").findViewById(R.id.detailChoices), 1);
        ((Switch) link("pugpig://settings?index=3").findViewById(R.id.detailSwitch)).performClick();
        ((Switch) link("pugpig://settings?index=4").findViewById(R.id.detailSwitch)).performClick();

        // Restarting the app rebuilds the delegate, so values read afterwards must come from
        // stored settings.
        TestApp.start();
        AppDelegate delegate = (AppDelegate) Application.delegate();
        assertEquals(7, delegate.autoArchiveDuration());

        // a push-started download is refused at once
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://download?triggered_by_push=true"));
        // Only create() runs here, and the start command is delivered by hand with start id 1.
        DownloadService service = Robolectric.buildService(DownloadService.class, push).create().get();
        service.onStartCommand(push, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // an edition last used 10 days ago is archived
        FeedFixture feed = new FeedFixture().start();
        try {
            feed.refresh();
            Document doc = DocumentManager.sharedManager().documents().get(0);
            FeedFixture.download(doc);
            assertEquals(5, doc.state());
            Field downloaded = Document.class.getDeclaredField("lastDownloadedDate");
            downloaded.setAccessible(true);
            // Ten days back is 10 × 24 × 3600 × 1000 = 864,000,000 ms, written into the private
            // field by reflection.
            downloaded.set(doc, new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
            // With the last download set 10 days back, clearing old editions moves the document
            // from state 5 to 6.
            delegate.clearOldEditions();
            assertEquals(6, doc.state());
        } finally {
            feed.stop();
        }
    }
}
