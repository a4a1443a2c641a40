package com.altero.pugpig.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;

import java.net.URL;

/**
 * The in-app browser: a web page, with Back stepping back through its history.
 */
public class BrowserViewController extends AppCompatViewController
{
    public BrowserViewController()
    {
        super(R.layout.browser);
    }

    /** Whether the in-app browser shows URLs of the scheme. */
    public static boolean isSupportedScheme(String scheme)
    {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public WebView webView()
    {
        return (WebView) findViewById(R.id.browserWebView);
    }

    public void loadURL(URL url)
    {
        // A WebViewClient keeps followed links inside this WebView instead of handing them to
        // another app.
        webView().setWebViewClient(new WebViewClient());
        webView().loadUrl(url.toExternalForm());
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the page history first. The browser closes only when no history is left.
        if (webView().canGoBack()) {
            webView().goBack();
        } else {
            dismissViewController();
        }
    }
}
