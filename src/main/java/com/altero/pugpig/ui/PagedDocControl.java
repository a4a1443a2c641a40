package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PugpigStreamHandler;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.KeyValueObservers;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

/**
 * The pages of a data source: in full-page mode one WebView shows the current page; in thumbnail
 * mode a strip of page tiles shows, placed by setThumbnailPositionWithTop. The page number, the
 * thumbnail page number and the mode are observable ("pageNumber", "thumbPageNumber",
 * "fullPageMode"). Links go to the delegate; a link to a page of the data source turns to it.
 * Pages show at the stored font size and, in night mode, light on dark; while the control is on
 * screen it takes a change of either at once.
 */
public class PagedDocControl extends FrameLayout
{
    /** The scheme of links that run a command named by their host. */
    public static final String CommandScheme = "pugpig-command";

    /**
     * Marked !important to override the page's own colours. It goes into a single-quoted script
     * string, so it must hold no single quote.
     */
    private static final String NightStyle = "html,body{background:#121212 !important;color:#E0E0E0 !important}";

    public interface Delegate
    {
        /** True when the link was handled; false leaves it to the default handling. */
        boolean documentDidClickLink(PagedDocControl doc, URL url);

        void documentDidExecuteCommand(PagedDocControl doc, URL url);
    }

    /** The strip of page tiles. */
    public static class Thumbnails extends HorizontalScrollView
    {
        /**
         * One tile per page, in page order, so a child's index is its page number.
         */
        final LinearLayout tiles;

        Thumbnails(Context context)
        {
            super(context);
            tiles = new LinearLayout(context);
            addView(tiles);
        }

        public void setHidden(boolean hidden)
        {
            setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    private final KeyValueObservers observers = new KeyValueObservers(this);
    private final WebView webView;
    private final Thumbnails thumbnails;
    private final ImageView coverView;
    private Delegate delegate;
    private DocumentDataSource dataSource;
    private int pageNumber = 0;
    private float thumbPageNumber = 0;
    private boolean fullPageMode = true;
    private boolean zoomOnThumbnailClick = true;
    private boolean showAllPanes = false;
    /**
     * Tile margins in dp, applied when the tiles are built, so a change shows from the next
     * setDataSource.
     */
    private EdgeInsets pageSeparation = new EdgeInsets(0, 4, 0, 4);
    /**
     * Fractions of the height: by default the strip starts three quarters down and runs to the
     * bottom.
     */
    private float thumbnailBottom = 0, thumbnailTop = 0.75f;

    public PagedDocControl(Context context)
    {
        super(context);
        Application.registerProtocolHandler(CommandScheme, PugpigStreamHandler.class);
        Application.registerProtocolHandler("pugpig", PugpigStreamHandler.class);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView = new WebView(context);
        // Both overloads route to clickLink, since newer platforms call the request form and older
        // ones the string form.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return clickLink(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return clickLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // A new document loses the injected style, so reading settings are applied again
                // on each finished load.
                showReadingSettings();
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumbnails = new Thumbnails(context);
        addView(thumbnails, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showMode();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Listens only while attached, and catches up at once on changes made while off screen.
        NotificationCenter.addObserver(this, "showReadingSettings", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "showReadingSettings", "PPNightModeChangeNotification", null);
        showReadingSettings();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        NotificationCenter.removeObserver(this, null, null);
        super.onDetachedFromWindow();
    }

    /** The stored font size (none keeps the WebView's default) and night mode, on the page that shows. */
    private void showReadingSettings()
    {
        UserDefaults defaults = new UserDefaults();
        if (defaults.keyExists("fontSize")) {
            // Rounded to a whole size, e.g. 16.6 becomes 17.
            webView.getSettings().setDefaultFontSize(Math.round(defaults.floatForKey("fontSize")));
        }
        boolean nightMode = defaults.boolForKey("KGNightMode");
        webView.setBackgroundColor(nightMode ? Color.rgb(0x12, 0x12, 0x12) : Color.WHITE);
        // The style element has a fixed id, so repeat calls replace its text; empty text turns
        // night mode off.
        webView.evaluateJavascript("(function(){var s=document.getElementById('ppNightMode');if(!s){s=document.createElement('style');"
                + "s.id='ppNightMode';document.documentElement.appendChild(s);}s.textContent='" + (nightMode ? NightStyle : "") + "';})()", null);
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public void addObserver(Object observer, String keyPath, int options, Object context)
    {
        // The options are not used.
        observers.add(observer, keyPath, context);
    }

    public void removeObserver(Object observer, String keyPath)
    {
        observers.remove(observer, keyPath);
    }

    public DocumentDataSource dataSource()
    {
        return dataSource;
    }

    /** Shows the data source from its first page; null shows nothing. */
    public void setDataSource(DocumentDataSource dataSource)
    {
        this.dataSource = dataSource;
        thumbnails.tiles.removeAllViews();
        int count = (dataSource != null) ? dataSource.numberOfPages() : 0;
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView tile = new TextView(getContext());
            tile.setText(String.valueOf(i + 1));
            tile.setGravity(Gravity.CENTER);
            tile.setTextColor(Color.BLACK);
            tile.setBackgroundColor(Color.LTGRAY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(72));
            params.setMargins(dp(pageSeparation.left), dp(pageSeparation.top), dp(pageSeparation.right), dp(pageSeparation.bottom));
            tile.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setPageNumber(page);
                    if (zoomOnThumbnailClick) {
                        setFullPageMode(true);
                    }
                }
            });
            thumbnails.tiles.addView(tile, params);
        }
        // -1 makes the first page count as a change, so it loads and observers hear of it even
        // when the old page was 0. With no pages, observers hear -1 to 0 and nothing loads.
        pageNumber = -1;
        setPageNumber(0);
    }

    /** The URL of the current page, or null. */
    public URL currentPageURL()
    {
        // With no pages, page 0 is out of range, so this gives null.
        return ((dataSource != null) && (pageNumber < dataSource.numberOfPages())) ? dataSource.urlForPageNumber(pageNumber) : null;
    }

    public WebView webView()
    {
        return webView;
    }

    public Thumbnails thumbnails()
    {
        return thumbnails;
    }

    /** Whether tapping a page tile goes to full-page mode. */
    public void setZoomOnThumbnailClick(boolean zoom)
    {
        zoomOnThumbnailClick = zoom;
    }

    /** The margins between page tiles, in dp. */
    public void setPageSeparation(EdgeInsets insets)
    {
        pageSeparation = insets;
    }

    /** Places the strip between these fractions of the height, measured from the bottom and from the top. */
    public void setThumbnailPositionWithTop(float bottom, float top)
    {
        thumbnailBottom = bottom;
        thumbnailTop = top;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        LayoutParams params = (LayoutParams) thumbnails.getLayoutParams();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        params.topMargin = (int) (height * thumbnailTop);
        // E.g. height 1000 at top 0.75 and bottom 0: margin 750, strip 250 high. The strip is
        // never under 80dp, even if it then runs past the bottom.
        params.height = Math.max(dp(80), height - params.topMargin - (int) (height * thumbnailBottom));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public float thumbPageNumber()
    {
        return thumbPageNumber;
    }

    public boolean isFullPageMode()
    {
        return fullPageMode;
    }

    public void setFullPageMode(boolean fullPageMode)
    {
        setFullPageMode(fullPageMode, false);
    }

    public void setFullPageMode(boolean fullPageMode, boolean animated)
    {
        // Only a real change reshows and notifies; animated is not used.
        if (this.fullPageMode != fullPageMode) {
            this.fullPageMode = fullPageMode;
            showMode();
            observers.didChangeValueForKey("fullPageMode", !fullPageMode, fullPageMode);
        }
    }

    private void showMode()
    {
        // With no pages the cover shows and the WebView hides; the strip follows the mode only.
        boolean hasPages = (dataSource != null) && (dataSource.numberOfPages() > 0);
        webView.setVisibility(fullPageMode && hasPages ? VISIBLE : GONE);
        thumbnails.setVisibility(fullPageMode ? GONE : VISIBLE);
        coverView.setVisibility(hasPages ? GONE : VISIBLE);
    }

    /** This control: it holds the pages itself. */
    public PagedDocControl innerPagedDocControlEx()
    {
        return this;
    }

    public ImageView coverView()
    {
        return coverView;
    }

    public boolean showAllPanes()
    {
        return showAllPanes;
    }

    public void setShowAllPanes(boolean showAllPanes)
    {
        this.showAllPanes = showAllPanes;
    }

    public void setPageNumber(int pageNumber)
    {
        setPageNumber(pageNumber, false);
    }

    /** Turns to the page, within the data source's pages, and loads it. */
    public void setPageNumber(int pageNumber, boolean animated)
    {
        int count = (dataSource != null) ? dataSource.numberOfPages() : 0;
        // Clamped: with 10 pages, 12 gives 9 and -3 gives 0; with no pages, always 0.
        int page = Math.max(0, Math.min(pageNumber, count - 1));
        int old = this.pageNumber;
        this.pageNumber = page;
        showMode();
        for (int i = 0; i < thumbnails.tiles.getChildCount(); i++) {
            thumbnails.tiles.getChildAt(i).setBackgroundColor(i == page ? Color.GRAY : Color.LTGRAY);
        }
        // Turning to the same page again does not reload it.
        if (old != page) {
            URL url = currentPageURL();
            if (url != null) {
                webView.loadUrl(url.toExternalForm());
            }
            observers.didChangeValueForKey("pageNumber", old, page);
        }
        // Kept equal to the page after every call.
        if (thumbPageNumber != page) {
            float oldThumb = thumbPageNumber;
            thumbPageNumber = page;
            observers.didChangeValueForKey("thumbPageNumber", oldThumb, thumbPageNumber);
        }
    }

    public int pageNumber()
    {
        return pageNumber;
    }

    public void setHidden(boolean hidden)
    {
        setVisibility(hidden ? GONE : VISIBLE);
    }

    /** A page of the data source turns to it; a command goes to the delegate; others to the delegate, then the browser. */
    boolean clickLink(String link)
    {
        // True stops the WebView's own load. An unparseable link is stopped; a link to the current
        // page returns false, so the WebView loads it.
        URL url = URLUtils.URLWithString(link);
        URL current = currentPageURL();
        if ((url == null) || ((current != null) && URLUtils.URLIsEqualToURL(url, current))) {
            return url == null;
        }
        // Pages of the data source are looked up first, before the command scheme.
        int page = (dataSource != null) ? dataSource.pageNumberForURL(url) : -1;
        if (page >= 0) {
            setPageNumber(page);
        } else if (CommandScheme.equals(url.getProtocol())) {
            if (delegate != null) {
                delegate.documentDidExecuteCommand(this, url);
            }
        } else if ((delegate == null) || !delegate.documentDidClickLink(this, url)) {
            PPBrowserHelper.openURL(url);
        }
        return true;
    }

    private int dp(float value)
    {
        // Truncated: 4dp at density 2.625 gives 10 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
