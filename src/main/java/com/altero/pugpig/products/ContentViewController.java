package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

/**
 * A screen of paged content: the page control in a container over a background image, with the
 * document actions (contents, save to scrapbook, search, refresh) below. The views come from
 * R.layout.content, which is added when the subclass's own layout does not hold them.
 */
public class ContentViewController extends AppCompatViewController implements PagedDocControl.Delegate
{
    /**
     * viewDidUnload removes exactly this list, so any key added here is also dropped there.
     */
    private static final String[] ObservedKeys = {"pageNumber", "thumbPageNumber", "fullPageMode"};

    protected String themePrefix = "Content";
    protected SearchControl _searchControl;
    protected View _audioControl;
    protected boolean canZoomPages = false;

    private AppDelegate appDelegate;
    private PagedDocControl pageControl;
    private Document document;
    private Document tableOfContentsDocument;
    private URL currentPageURL;

    public ContentViewController(int layoutResID)
    {
        super(layoutResID);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        // The subclass layout may already hold the content views. Inflating R.layout.content as
        // well would add a second set with the same ids.
        if (findViewById(R.id.contentContainer) == null) {
            getLayoutInflater().inflate(R.layout.content, view(), true);
        }
        setAppDelegate((AppDelegate) Application.delegate());
        pageControl = new PagedDocControl(this);
        pageControl.setDelegate(this);
        pageControl.setZoomOnThumbnailClick(canZoomPages);
        containerView().addView(pageControl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (String key : ObservedKeys) {
            pageControl.addObserver(this, key, 0, null);
        }
        _searchControl = new SearchControl(this, pageControl);
        ((ViewGroup) documentActionsView()).addView(_searchControl, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        PPTheme.currentTheme().styleSearchControl(_searchControl, themePrefix);
        findViewById(R.id.contentsButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnToThumbnailView();
            }
        });
        findViewById(R.id.scrapbookButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scrapbookPage(true);
            }
        });
        // Hidden here; DocumentViewController shows them again when the app has no document
        // picker.
        findViewById(R.id.refreshedAgo).setVisibility(View.GONE);
        findViewById(R.id.refreshButton).setVisibility(View.GONE);
        refreshToolbarIcons();
    }

    @Override
    public void viewDidUnload()
    {
        // pageControl is null when viewDidLoad never ran, and then no observers were added.
        if (pageControl != null) {
            for (String key : ObservedKeys) {
                pageControl.removeObserver(this, key);
            }
        }
        super.viewDidUnload();
    }

    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
        becomeScreen();
    }

    /** Tells analytics that this screen, at its page, is showing. */
    protected void becomeScreen()
    {
        // Until a document is set there is no page view to report.
        if ((document != null) && (pageControl != null)) {
            KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl, document);
        }
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        // Thumbnail page changes are ignored. Only a page change in full-page mode counts as a new
        // screen view.
        if ((object == pageControl) && !"thumbPageNumber".equals(keyPath)) {
            if ("pageNumber".equals(keyPath) && pageControl.isFullPageMode()) {
                becomeScreen();
            }
            refreshToolbarIcons();
        }
    }

    /** The document whose pages show, for saving pages; null for other content. */
    protected void setDocument(Document document)
    {
        this.document = document;
    }

    protected Document document()
    {
        return document;
    }

    /** Saves the current page of the document to the scrapbook. */
    boolean scrapbookPage(boolean animated)
    {
        // Saves nothing and returns false without a scrapbook or a document. onOptionsItemSelected
        // then reports the item as unhandled.
        if ((appDelegate().scrapbook() == null) || (document == null)) {
            return false;
        }
        appDelegate().scrapbook().addPage(document, pageControl().pageNumber());
        KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
        return true;
    }

    /** Back: to the picker, which opens the document again when there is none. */
    void closeViewController()
    {
        appDelegate().returnToDocumentPicker();
    }

    @Override
    public void onBackPressed()
    {
        closeViewController();
    }

    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex)
    {
        // Only logs the chosen index here.
        PPLog.Log("ContentViewController: action %d", buttonIndex);
    }

    /** A list of actions whose choice goes to actionSheetClickedButtonAtIndex. */
    public AlertDialog createActionSheet(final CharSequence[] items)
    {
        // Cancel only dismisses, so it never reaches actionSheetClickedButtonAtIndex.
        return new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                actionSheetClickedButtonAtIndex(items, which);
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
    }

    /** Leaves the link to the default handling. */
    public boolean documentDidClickLink(PagedDocControl doc, URL url)
    {
        return false;
    }

    /** "browseProductList" goes to the editions; other commands are unknown here. */
    public void documentDidExecuteCommand(PagedDocControl doc, URL url)
    {
        // The command name is the URL host; the path and query are not read.
        if ("browseProductList".equals(url.getHost())) {
            appDelegate().returnToDocumentPicker();
        } else {
            PPLog.Log("ContentViewController: unknown command %s", url);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    public View documentActionsView()
    {
        return findViewById(R.id.documentActions);
    }

    public void setAppDelegate(AppDelegate appDelegate)
    {
        this.appDelegate = appDelegate;
    }

    public AppDelegate appDelegate()
    {
        return appDelegate;
    }

    public ViewGroup containerView()
    {
        return (ViewGroup) findViewById(R.id.contentContainer);
    }

    public ImageView backgroundImage()
    {
        return (ImageView) findViewById(R.id.backgroundImage);
    }

    public PagedDocControl pageControl()
    {
        return pageControl;
    }

    public SearchControl searchControl()
    {
        return _searchControl;
    }

    public PagedDocControl.Thumbnails thumbnailControl()
    {
        // Null before viewDidLoad has made the page control.
        return (pageControl != null) ? pageControl.thumbnails() : null;
    }

    /** The contents (the page strip) are offered for the document; null offers none. */
    public void setTableOfContentsForDocument(Document document)
    {
        tableOfContentsDocument = document;
        refreshToolbarIcons();
    }

    /** Shows the data source's pages; the image store and pane manager are kept by the data source's owner. */
    public void openDataSource(DocumentDataSource dataSource, Object imageStore, Object paneManager)
    {
        pageControl.setDataSource(dataSource);
        _searchControl.setDataSource(dataSource);
    }

    public URL currentPageURL()
    {
        return currentPageURL;
    }

    public void setCurrentPageURL(URL url)
    {
        currentPageURL = url;
    }

    /** Shows the actions that apply to the page showing. */
    public void refreshToolbarIcons()
    {
        // Before viewDidLoad there are no buttons to update; viewDidLoad calls this again at its
        // end.
        if (pageControl != null) {
            boolean fullPage = pageControl.isFullPageMode();
            // Both buttons show only in full-page mode; in thumbnail view they are always hidden.
            findViewById(R.id.contentsButton).setVisibility((tableOfContentsDocument != null) && fullPage ? View.VISIBLE : View.GONE);
            findViewById(R.id.scrapbookButton).setVisibility(showScrapbookIcon() && fullPage ? View.VISIBLE : View.GONE);
            // Rebuilds the action bar so onCreateOptionsMenu sees the new mode and document.
            invalidateOptionsMenu();
        }
    }

    /** Whether the scrapbook action applies: a page of a document can be saved. */
    public boolean showScrapbookIcon()
    {
        return (appDelegate().scrapbook() != null) && (document != null);
    }

    /** With the document actions hidden (as in the scrapbook), the action bar offers the scrapbook action. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When the actions row shows, its own button saves pages, so the menu item is added only
        // while the row is hidden.
        if (showScrapbookIcon() && (documentActionsView().getVisibility() != View.VISIBLE)) {
            menu.add(PPStringUtils.getLocalizedString("pugpig_button_scrapbook", "Scrapbook"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The scrapbook item is the only one added, so any selected item saves the page.
        return scrapbookPage(true);
    }

    public void returnToThumbnailView()
    {
        // Animated; the fullPageMode observer then hides the contents and scrapbook buttons.
        pageControl.setFullPageMode(false, true);
    }
}
