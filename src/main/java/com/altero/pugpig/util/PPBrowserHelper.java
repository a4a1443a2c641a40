/*
 * Routes a link to a handler chosen by its scheme. pugpig links go to the app delegate as deep
 * links, mailto opens an email chooser filled with recipient, subject and body, and tel opens a
 * dialler chooser. Any other link opens in an external app or in the in-app browser. The
 * delegate's authorised form of the URL is what deep links and the non-mail, non-tel branch
 * receive.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.BrowserViewController;

import java.net.URL;

public class PPBrowserHelper
{
    /**
     * When true, every link that need not stay inline opens externally; when false, only schemes
     * the in-app browser cannot handle do.
     */
    public static boolean linksOpenInExternalBrowser = true;

    /**
     * Returns true in every branch except pugpig, which returns the delegate's deep-link result.
     */
    public static boolean openURL(URL url)
    {
        final Context context = Application.topViewController().getContext();
        final String urlString = url.toExternalForm();
        final Uri uri = Uri.parse(urlString);
        final AppDelegate delegate = (AppDelegate)Application.delegate();
        URL authURL = delegate.authorisedURLfromURL(url);

        if (uri.getScheme().equals("pugpig"))
            return delegate.handleDeepLink(authURL);

        else if (uri.getScheme().equals("mailto"))
        {
            final MailTo mt = MailTo.parse(urlString);
            final Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
            // A missing body or subject becomes an empty string.
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody() == null ? "" : mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
            i.setType("message/rfc822");
            context.startActivity(Intent.createChooser(i, "Send a Message:"));
        }

        else if (uri.getScheme().equals("tel"))
        {
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(urlString));
            context.startActivity(Intent.createChooser(intent, "Call number:"));
        }

        else
        {
            final String scheme = authURL.getProtocol().toLowerCase();
            // File URLs that FileProvider cannot share are kept in the app, since another app
            // could not be handed them.
            final boolean inlineFilesOnly = scheme.equals("file") && !FileProvider.canShareURL(authURL);

            boolean openExternal = !inlineFilesOnly && (linksOpenInExternalBrowser || !BrowserViewController.isSupportedScheme(url.getProtocol()));

            if (scheme.startsWith("internal-http"))
            {
                openExternal = false;
                URL newURL = URLUtils.URLWithString(url.toString().substring(9));
                if (newURL != null)
                    authURL = newURL;
            }
            else if (scheme.startsWith("external-http"))
            {
                openExternal = true;
                URL newURL = URLUtils.URLWithString(url.toString().substring(9));
                if (newURL != null)
                    authURL = newURL;
            }

            if (openExternal)
            {
                // If no app accepts the URL, an alert is shown; its default text is about needing
                // a PDF reader.
                if (!Application.openURL(authURL))
                {
                    AlertView alert = new AlertView(PPStringUtils.getLocalizedString("pugpig_title_open_external_file", "Warning"),
                                                    PPStringUtils.getLocalizedString("pugpig_message_open_external_file", "Please note to view this edition you will need a third party PDF reader installed on your device."),
                                                    null, "OK", (String) null);
                    alert.show();
                }
            }
            else
            {
                // A final copy is needed so the anonymous callback can capture it.
                final URL fURL = authURL;

                // The URL is loaded once the browser view controller loads, after the launcher is
                // presented over the top view.
                ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
                launcher.onLoad(new RunnableWith<BrowserViewController>() {
                    public void run(BrowserViewController vc) {
                        vc.loadURL(fURL);
                    }
                });

                Application.topViewController().presentViewController(launcher);
            }
        }

        return true;
    }
}
