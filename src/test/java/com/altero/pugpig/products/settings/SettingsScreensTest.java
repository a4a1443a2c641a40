package com.altero.pugpig.products.settings;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
    /**
     * One host per test instance, so launch and every link call share the same stack of running
     * activities.
     */
    private final AppHost host = new AppHost();

    /** The app running, with a document picker for the settings to open over. */
    @Before
    public void setUp()
    {
        TestApp.start();
        PPConfig.sharedConfig().settings().setObject(true, "Enable Document Picker");
    }

    /**
     * Returns the top activity after a single 100 ms run, which is the linked screen only if the
     * app started it within that time.
     */
    private Activity link(String link)
    {
        PugpigProducts.handleURI(Uri.parse(link));
        host.run(100);
        return host.current();
    }

    @Test
    public void settingsLinkOpensOptionByIndexOrTitleClosingTheOpenDetail()
    {
        host.launch(null);
        Activity detail = link("pugpig://settings?index=0");
        assertEquals("Text Size", detail.getTitle());
        assertEquals(4, ((ListView) detail.findViewById(R.id.detailChoices)).getCount());

        // the running settings screen takes the link; the open detail is closed first
        Activity night = link("pugpig://settings?title=night%20mode");
        // Destroyed, not merely covered, shows that the host ran the detail's finish while
        // handling the second link.
        assertTrue(detail.isDestroyed());
        assertTrue(night instanceof DetailViewController);
        // The link asked for "night mode" in lower case, so matching the title does not depend on
        // case.
        assertEquals("Night Mode", night.getTitle());
    }

    @Test
    public void accountLinksOpenTheProviderOrTheAccountScreen()
    {
        ArrayList<Dictionary> providers = new ArrayList<>();
        for (String name : new String[] {"Publisher", "Partner"}) {
            Dictionary provider = new Dictionary();
            provider.setObject(name, "Name");
            provider.setObject("http://127.0.0.1:1/", "Endpoint");
            providers.add(provider);
        }
        // Providers go into the settings before launch, and each one is a Dictionary with a Name
        // and an Endpoint.
        PPConfig.sharedConfig().settings().setObject(providers, "Auth Providers");
        host.launch(null);
        link("pugpig://login");
        assertTrue(host.current() instanceof AccountViewController);
        // One row for each of the two configured providers.
        assertEquals(2, ((ListView) host.current().findViewById(R.id.settingsList)).getCount());

        // The provider in the link is lower case while the title is Partner, and the latest alert
        // dialog carries the same title.
        assertEquals("Partner", link("pugpig://account?provider=partner").getTitle());
        assertEquals("Partner", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // with a single provider a bare login link opens its sign-in at once
        PPPurchasesManager.sharedManager().pugpigAuths.remove(1);
        assertEquals("Publisher", link("pugpig://login").getTitle());
        assertEquals("Publisher", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
