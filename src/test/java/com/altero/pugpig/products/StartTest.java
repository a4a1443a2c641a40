/*
 * Launches the app with no link and lets it run for 1.5 seconds. It then checks that
 * StartViewController is on top, that its splash layout has the opaque background color 0xFF1A237E
 * and white loading text, and that the loading text opens with the network-required message.
 */
package com.altero.pugpig.products;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.products.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void setUp()
    {
        TestApp.start();
    }

    @Test
    public void launcherShowsTheThemedSplash()
    {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(1500);

        assertTrue(host.current() instanceof StartViewController);
        // The background is cast to ColorDrawable, so a gradient or image background would fail
        // with a ClassCastException rather than with an assertion error.
        assertEquals(0xFF1A237E, ((ColorDrawable) host.current().findViewById(R.id.splashScreenLayout).getBackground()).getColor());
        TextView label = host.current().findViewById(R.id.loadingMessage);
        assertEquals(0xFFFFFFFF, label.getCurrentTextColor());
        // no feed server runs here, so the splash says it needs the network
        assertTrue(label.getText().toString().startsWith("This app requires a network connection"));
    }
}
