/*
 * Checks the first-run slideshow. setUp writes a temporary zip holding two copies of a drawable
 * PNG under assets/slideshow, adds it to the app's AssetManager, starts a feed fixture and enables
 * the document picker. The test launches, expects SlideshowActivity after 1.5 s and clicks the
 * content view's first child once per slide. After 2 s more it expects the document picker on top.
 * tearDown stops the feed.
 */
package com.altero.pugpig.products.slideshow;

import android.content.res.AssetManager;
import android.view.ViewGroup;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.net.FeedFixture;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.ui.PPConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest
{
    private FeedFixture feed;

    /** Two slide images in the assets (added as an asset path), a feed and a document picker. */
    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        // Entries under assets/ in a zip added as an asset path are read through the asset manager
        // as slideshow/1.png and slideshow/2.png.
        File apk = File.createTempFile("slides", ".apk");
        // The path is relative to the working directory, so the test must run from the module root
        // for the image to be found.
        byte[] image = Files.readAllBytes(new File("src/main/res/drawable/scrapbookcover.png").toPath());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"assets/slideshow/1.png", "assets/slideshow/2.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(image);
                out.closeEntry();
            }
        }
        // addAssetPath is not public API, so it is reached by reflection, and the slide files
        // exist for the app only after this call.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(Application.context().getAssets(), apk.getPath());
        feed = new FeedFixture().start();
        PPConfig.sharedConfig().settings().setObject(true, "Enable Document Picker");
    }

    @After
    public void tearDown()
    {
        feed.stop();
    }

    @Test
    public void firstRunShowsTheSlidesThenThePicker()
    {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(1500);
        assertTrue(host.current() instanceof SlideshowActivity);
        // Two clicks for the two slides, each on the first child of the content view.
        for (int slide = 0; slide < 2; slide++) {
            ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        host.run(2000);
        // The message names the activity that is on top when the check fails.
        assertTrue(String.valueOf(host.current()), host.current() instanceof DocumentPickerViewController);
    }
}
