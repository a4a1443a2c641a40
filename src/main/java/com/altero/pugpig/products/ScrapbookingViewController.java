/*
 * Shows a scrapbook's saved pages in the paged document control, with a details view laid over the
 * thumbnail strip. viewDidLoad styles the screen, builds the details view and opens the current
 * scrapbook. openScrapbook picks a pane layout from the pages' pane_model properties, opens the
 * scrapbook's data source and goes back to a remembered page URL when the new source contains it.
 * Removing a page goes through the action-sheet callback, which edits the delegate's scrapbook and
 * reopens the current one. Key-value notifications from the page control feed the details view's
 * page number and the analytics screen tracking.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renders the Scrapbook UI and manages the logic of the scrapbook feature.
 */
public class ScrapbookingViewController extends ContentViewController {

   /**
    * Set only by openScrapbook; when null, openScrapbook leaves the page control as it was.
    */
   private Scrapbook _currentScrapbook;
   /**
    * Built in viewDidLoad and destroyed in viewDidUnload; openScrapbook dereferences it, so it
    * must only run between those two calls.
    */
   private PPScrapbookDetailsView _scrapbookDetailsView;

   /**
    * Uses the scrapbook layout; the other constructor lets a subclass supply its own.
    */
   public ScrapbookingViewController() {
      super(R.layout.scrapbook);
   }

   public ScrapbookingViewController(int layoutResId) {
      super(layoutResId);
   }

   @Override
   public void init() {
      super.init();
      // The prefix must be set before the lookup, which reads the key "Scrapbook.LockOrientation".
      themePrefix = "Scrapbook";
      PPTheme.currentTheme().setOrientation(this, themePrefix + ".LockOrientation");
   }

   @Override
   public void viewDidLoad() {
      super.viewDidLoad();

      // Hide the document actions toolbar
      if (documentActionsView() != null)
         documentActionsView().setVisibility(View.GONE);

      setAppDelegate((AppDelegate) Application.delegate());
      PPTheme theme = PPTheme.currentTheme();

      // Set background color of view
      containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));

      // A resource ID of 0 means no image is configured, and the background image is left alone.
      int resId = theme.imageForKey("Scrapbook.BackgroundImage");
      if (resId != 0)
         backgroundImage().setImageResource(resId);

      // The details view starts with the parent's frame, then is added at the container's current
      // size and made flexible in width and height so it follows later resizing.
      Rect frame = PPViewUtils.getViewFrame((View)containerView().getParent());
      _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
      _scrapbookDetailsView.initWithFrame(frame);

      PPViewUtils.addSubview(containerView(),
                             scrapbookDetailsView(),
                             new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                             PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight,
                             0);

      // The 0.725 top value goes both to the page control and to the details view as its reserved
      // thumbnail area, so change both together.
      float thumbnailPositionTop    = 0.725f;
      float thumbnailPositionBottom = 0.275f;
      pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
      pageControl().setThumbnailPositionWithTop(thumbnailPositionBottom, thumbnailPositionTop);
      scrapbookDetailsView().setReservedThumbnailAreaWithTop(thumbnailPositionTop);

      if (_searchControl != null)
         theme.styleSearchControl(_searchControl, "Scrapbook");

      if (_audioControl != null)
         theme.styleSoundPlayer(_audioControl, "Scrapbook");

      // Reopening the stored scrapbook lets a reloaded view show the same scrapbook again.
      openScrapbook(currentScrapbook());
   }

   @Override
   protected void becomeScreen() {
      KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
   }

   @Override
   public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
      super.observeValueForKeyPath(keyPath, object, change, context);
      // Only page-control notifications are handled beyond what the superclass does.
      if (object == pageControl()) {
         switch (keyPath) {
            case "thumbPageNumber":
               scrapbookDetailsView().setCurrentPageNumber((int)pageControl().thumbPageNumber());
               break;
            case "pageNumber":
               if (pageControl().isFullPageMode())
                  KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
               break;
            case "fullPageMode":
               // Entering full-page mode reports a page view; leaving it reports the navigator
               // screen, as becomeScreen does.
               if (pageControl().isFullPageMode())
                  KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
               else
                  KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
               break;
         }
      }
   }

   /**
    * The page number is reset to 0 before the data source is opened, then moved to the page
    * matching currentPageURL. Example: if that URL is page 3 of the new source it opens at 3; if
    * the source returns -1 it stays at 0. The URL is then cleared so a later reopen, such as after
    * a removal, starts at page 0.
    */
   public void openScrapbook(Scrapbook currentScrapbook) {
      _currentScrapbook = currentScrapbook;
      scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());

      if (pageControl() != null) {
         // The default cover is set only if no drawable has been assigned yet.
         if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null)
            pageControl().coverView().setImageResource(R.drawable.scrapbookcover);

         if (currentScrapbook != null) {
            scrapbookDetailsView().setCurrentScrapbook(currentScrapbook);

            // hide contents
            setTableOfContentsForDocument(null);
            pageControl().setShowAllPanes(showAllPanesForScrapbook(currentScrapbook));
            Class paneManagerClass = paneManagerForScrapbook(currentScrapbook);

            DocumentDataSource dataSource = currentScrapbook.dataSource();
            pageControl().setPageNumber(0);
            openDataSource(dataSource, currentScrapbook.imageStore(), currentScrapbook.paneManagerWithClass(paneManagerClass));

            searchControl().setDataSource(dataSource);

            // figure out the correct page to go to
            int pageNumber = 0;
            if (currentPageURL() != null && dataSource != null) {
               int filteredPageNumber = dataSource.pageNumberForURL(currentPageURL());
               if (filteredPageNumber != -1)
                  pageNumber = filteredPageNumber;
            }
            pageControl().setPageNumber(pageNumber);
            setCurrentPageURL(null);

            // Each opened scrapbook starts in the thumbnail view, not full-page mode.
            pageControl().setFullPageMode(false);
         }
      }

      // Toolbar icons and descriptions are refreshed even when no scrapbook is set.
      refreshToolbarIcons();
      _scrapbookDetailsView.updateDescriptionsAsync();
   }

   @Override
   boolean scrapbookPage(boolean animated) {

      if (animated) {
         createActionSheet(new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook")}).show();
      } else {
         actionSheetClickedButtonAtIndex(null, 0);
      }

      return true;
   }

   @Override
   public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
      if (buttonIndex == 0) {

         // Full-page mode is left before the page number is read, so the page removed is the one
         // on screen.
         pageControl().setFullPageMode(false, true);
         int pageToRemove = pageControl().pageNumber();

         // The removal targets the delegate's scrapbook, while the reopen below uses
         // currentScrapbook.
         appDelegate().scrapbook().removePageAtIndex(pageToRemove);

         if (canZoomPages)
            pageControl().setFullPageMode(false, true);
         else {
            if (thumbnailControl() != null)
               thumbnailControl().setHidden(true);
         }

         // Reopening rebuilds the data source without the removed page; with currentPageURL
         // already cleared it lands on page 0.
         openScrapbook(currentScrapbook());
         KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
      }
   }

   /**
    * Only a Horizontal majority shows all panes at once.
    */
   private boolean showAllPanesForScrapbook(Scrapbook currentScrapbook) {
      PPPaneModel paneModel = paneModelForDataSource(currentScrapbook.dataSource());
      return (paneModel == PPPaneModel.Horizontal);
   }

   private Class paneManagerForScrapbook(Scrapbook currentScrapbook) {
      PPPaneModel paneModel = paneModelForDataSource(currentScrapbook.dataSource());
      return (paneModel == PPPaneModel.Horizontal) ? VariablePanePartitioning.class :
             (paneModel == PPPaneModel.Vertical) ? VerticalVariablePanePartitioning.class :
                                                   SinglePanePartitioning.class;
   }

   /**
    * Takes a majority vote over all pages. Example: 3 vertical and 2 horizontal give Vertical; 2
    * and 2 tie and give Horizontal; no tagged pages, or an empty source, give Scrolling. Any page
    * makes the data source be cast to DocumentExtendedDataSource.
    */
   private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
      int horizontal = 0, vertical = 0;

      // count horizontal and vertical pages
      for (int i=0; i<dataSource.numberOfPages(); i++) {
         PPPaneModel paneModel = paneModelForPage(i, (DocumentExtendedDataSource)dataSource);
         if (paneModel == PPPaneModel.Horizontal)
            ++horizontal;
         else if (paneModel == PPPaneModel.Vertical)
            ++vertical;
      }

      return (vertical > horizontal) ? PPPaneModel.Vertical :
             (horizontal > 0)        ? PPPaneModel.Horizontal : PPPaneModel.Scrolling;
   }

   /**
    * Only the first pane_model property is read. The match ignores case, with the root
    * locale's case rules. Missing or unknown values mean Scrolling.
    */
   private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource) {
      ArrayList properties = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
      // The first property value is cast to String.
      String paneModelValue = (properties != null && properties.size() != 0) ? (String)properties.get(0) : null;

      PPPaneModel paneModel = PPPaneModel.Scrolling;
      if (paneModelValue != null) {
         if (paneModelValue.toUpperCase(Locale.ROOT).equals("HORIZONTAL"))
            paneModel = PPPaneModel.Horizontal;
         else if (paneModelValue.toUpperCase(Locale.ROOT).equals("VERTICAL"))
            paneModel = PPPaneModel.Vertical;
      }

      return paneModel;
   }

   @Override
   public boolean documentDidClickLink(PagedDocControl doc, URL url) {
      // Only records the link in analytics and returns false for every URL.
      KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
      return false;
   }

   @Override
   public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
      // Commands whose host is browseProductList are ignored here; every other command goes to the
      // superclass.
      if (!(url.getHost().equals("browseProductList")))
            super.documentDidExecuteCommand(doc, url);
   }

   @Override
   void closeViewController() {
      // Back steps out in stages. Without zoom, a page past 0 first scrolls back to page 0 with
      // animation; with zoom, full-page mode first returns to the thumbnails; only after that does
      // the controller close. Example: without zoom, on page 4 the first back goes to page 0 and
      // the second closes.
      if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0)
         pageControl().setPageNumber(0, true);
      else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode())
         returnToThumbnailView();
      else
         super.closeViewController();
   }

   private Scrapbook currentScrapbook() {
      return _currentScrapbook;
   }

   private PPScrapbookDetailsView scrapbookDetailsView() {
      return _scrapbookDetailsView;
   }

   @Override
   public void viewDidUnload() {
      // Nulled after destroy so the next viewDidLoad builds a fresh details view.
      if (_scrapbookDetailsView != null) {
         _scrapbookDetailsView.destroy();
         _scrapbookDetailsView = null;
      }
      super.viewDidUnload();
   }

   /**
    * True only for a scrapbook whose data source has at least one page.
    */
   public boolean showScrapbookIcon() {
      return currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Hands the result straight to PPPermissionUtils without calling the superclass.
      PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
   }
}
