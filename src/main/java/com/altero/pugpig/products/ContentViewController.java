package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class ContentViewController extends AppCompatViewController
{
    protected String themePrefix = "Content";
    protected SearchControl _searchControl;
    protected View _audioControl;
    protected boolean canZoomPages = false;

    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 4: ContentViewController");
    }

    public ContentViewController(int layoutResID)
    {
        super(layoutResID);
    }

    protected void becomeScreen() { throw open(); }
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) { throw open(); }
    boolean scrapbookPage(boolean animated) { throw open(); }
    void closeViewController() { throw open(); }
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) { throw open(); }
    public AlertDialog createActionSheet(CharSequence[] items) { throw open(); }
    public boolean documentDidClickLink(PagedDocControl doc, URL url) { throw open(); }
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) { throw open(); }
    public View documentActionsView() { throw open(); }
    public void setAppDelegate(AppDelegate appDelegate) { throw open(); }
    public AppDelegate appDelegate() { throw open(); }
    public ViewGroup containerView() { throw open(); }
    public ImageView backgroundImage() { throw open(); }
    public PagedDocControl pageControl() { throw open(); }
    public SearchControl searchControl() { throw open(); }
    public PagedDocControl thumbnailControl() { throw open(); }
    public void setTableOfContentsForDocument(Document document) { throw open(); }
    public void openDataSource(DocumentDataSource dataSource, Object imageStore, Object paneManager) { throw open(); }
    public URL currentPageURL() { throw open(); }
    public void setCurrentPageURL(URL url) { throw open(); }
    public void refreshToolbarIcons() { throw open(); }
    public void returnToThumbnailView() { throw open(); }
}
