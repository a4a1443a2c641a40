/*
 * Runs the start screen. It themes the splash layout, waits a second, and then either shows a
 * one-time help slideshow or moves on through deep links, endpoint picking, or the first document
 * in the shared DocumentManager list. Progress arrives through key-value observers on that
 * document (downloadProgress and state) and through a data-source-ready notification, and together
 * these decide when to download, preview, open or retry. While offline it registers for
 * reachability changes and calls retry on each one. Delayed steps are scheduled by method name,
 * and pending requests on this controller are cancelled on unload and on back press.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

public class StartViewController extends AppCompatViewController {
	private AppDelegate appDelegate;
	/**
	 * Set from outside this class; openPicker hands it to the app delegate and clears it, and it
	 * takes precedence over contentDeepLink.
	 */
	Uri delayedDeepLink;
	/**
	 * Loaded through PPDeepLinkUtils while the deep-link spinner shows; if loading reports
	 * failure, retry runs instead. It is cleared after one attempt.
	 */
	Uri contentDeepLink;
	/**
	 * Always the first document of the manager's list when set, and observed for downloadProgress
	 * and state. It is nulled when opened, so it no longer drives this screen.
	 */
	private Document latestDocument;
	private ProgressBar progress;
	private ProgressBar deepLinkProgress;
	private Button refreshButton;
	private TextView label;
	/**
	 * Keeps the NetworkReachability registration to one at a time; start and stop both check and
	 * flip it.
	 */
	private boolean observingNetworkAvailability = false;
	/**
	 * Set once refreshDocuments has been requested, so retry asks for a refresh at most once per
	 * controller and afterwards falls through to opening, waiting or previewing.
	 */
	private boolean refreshedDocuments = false;
	
	public StartViewController() {
		super(R.layout.startview);

		SingleFileDocumentType.register();
	}
	
	public void init() {
		super.init();
		
		PPTheme theme = PPTheme.currentTheme();
		theme.setOrientation(this, "Splash.LockOrientation");
	}
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		PPTheme theme = PPTheme.currentTheme();
		int background = theme.colorForKey("Splash.BackgroundColor");
		if (background == 0x010101) {
			background = theme.colorForKey("Picker.BackgroundColor");
		}
		int progressColor = theme.colorForKey("Splash.ProgressBarColor");
		
		RelativeLayout v = (RelativeLayout)findViewById(R.id.splashScreenLayout);
		v.setBackgroundColor(background != 0x010101 ? background : Color.WHITE);
		
		label = (TextView)findViewById(R.id.loadingMessage);
		RelativeLayout.LayoutParams labelLayout = (RelativeLayout.LayoutParams)label.getLayoutParams();
		
		// The themed label replaces the layout's label at the same child index, with the same
		// layout params and id, so sibling layout rules and later findViewById calls still
		// resolve.
		ViewGroup parent = (ViewGroup)label.getParent();
		int labelIndex = parent.indexOfChild(label);
		parent.removeView(label);
		
		label = theme.labelWithName("Splash.ProgressMessage", 14.0f, background);
		label.setMaxLines(5);
		label.setGravity(Gravity.CENTER);
		PPStringUtils.setHTML(label, "pugpig_label_loading_checking_feed", "Checking for new content…");
		label.setId(R.id.loadingMessage);
		label.setLayoutParams(labelLayout);
		parent.addView(label, labelIndex);

		progress = (ProgressBar)findViewById(R.id.loadingProgress);
		progress.setBackgroundColor(background);
		progress.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
		
		deepLinkProgress = (ProgressBar)findViewById(R.id.deepLinkProgress);
		deepLinkProgress.setBackgroundColor(Color.TRANSPARENT);
		deepLinkProgress.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
		
		refreshButton = (Button)findViewById(R.id.loadingRetry);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
			}
		});
	}

	@Override
	public void viewDidUnload() {
		// Drops pending delayed calls aimed at this controller, such as a rescheduled
		// showSplashThenContinue or waitForConnection.
		Dispatch.cancelPreviousPerformRequest(this);
		stopObservingNetwork();
		removeObservers();

		Dispatch.cancelPreviousPerformRequest(deepLinkProgress);
		super.viewDidUnload();
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		showSplashThenContinue();
	}
	
	/**
	 * Cached on first use. The cast assumes the application delegate is an AppDelegate.
	 */
	private AppDelegate appDelegate() {
		if (appDelegate == null) {
			appDelegate = (AppDelegate)Application.delegate();
		}
		
		return appDelegate;
	}


	/**
	 * While the app is resetting, it shows the clearing message and reschedules itself every
	 * second. Once the reset is over, it picks the latest document (unless a document picker is
	 * used) and schedules showHelpSlideShow a second later. Label is null before viewDidLoad, so
	 * the views are skipped then.
	 */
	private void showSplashThenContinue() {
		if (label != null) {
			label.setText("");
			label.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			
			if (appDelegate().isResetting())
				PPStringUtils.setHTML(label, "pugpig_label_loading_clearing", "Clearing content, please do not close the app…");
		}

		if (!appDelegate().isResetting()) {
			if (!appDelegate().hasDocumentPicker)
				setLatestDocument();
			
			PPDispatchUtils.performNewSelectorAfterDelay(this, "showHelpSlideShow", null, 1.0);
		}
		else
			PPDispatchUtils.performNewSelectorAfterDelay(this, "showSplashThenContinue", null, 1.0);
	}

	/**
	 * Order of precedence: a delayed deep link, then a content deep link, then endpoint picking
	 * when no endpoint is active, otherwise retry.
	 */
	private void openPicker() {
		if (delayedDeepLink != null) {
			appDelegate().handleDeepLink(delayedDeepLink);
			delayedDeepLink = null;
		}
		else if (contentDeepLink != null) {
			deepLinkProgress.setVisibility(View.VISIBLE);
			if (!PPDeepLinkUtils.loadDeepLink(contentDeepLink))
				retry();
			contentDeepLink = null;
		}
		else {
			if (appDelegate().activeEndpoint() == null)
				appDelegate().pickEndpoint();
			else retry();
		}
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();

		stopObservingNetwork();
	}
	
	/**
	 * Clears the currently-reading document, then re-picks the first document. If it has a data
	 * source and state 5, it opens after a delay. Otherwise it purchases it when the network is
	 * reachable and the views exist, and waits for a connection in any other case, including an
	 * empty list.
	 */
	public void refreshDocumentPicker() {
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
		
		setLatestDocument();
		
		if (latestDocument != null) {
			if (latestDocument.dataSource() != null && latestDocument.state() == 5)
				openLatestDocumentDelayed();
			else {
				if (NetworkReachability.isNetworkReachable() && label != null && progress != null) {
					label.setVisibility(View.VISIBLE);
					PPStringUtils.setHTML(label, "pugpig_label_loading_downloading", "Downloading new content…");
					progress.setVisibility(View.VISIBLE);

					PPDocumentUtils.purchaseDocument(latestDocument);
				}
				else waitForConnection();
			}
		}
		else waitForConnection();
	}
	
	/**
	 * A null or empty document list leaves latestDocument as it was.
	 */
	private void setLatestDocument() {
		if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0) {
			Document doc = DocumentManager.sharedManager().documents().get(0);
			// Observers are moved only when the first document actually changes. Calling this
			// repeatedly for the same document does not register twice.
			if (latestDocument != doc) {
				removeObservers();
				latestDocument = DocumentManager.sharedManager().documents().get(0);
				addObservers();
			}
		}
	}
	
	/**
	 * A null label means the view is not loaded yet, so this polls every two seconds. Offline, it
	 * shows the message and watches the network; online, it goes straight to retry.
	 */
	private void waitForConnection() {
		if (label == null) PPDispatchUtils.performNewSelectorAfterDelay(this, "waitForConnection", null, 2.0);
		else {
			if (!NetworkReachability.isNetworkReachable()) {
				label.setVisibility(View.VISIBLE);
				PPStringUtils.setHTML(label, "pugpig_label_loading_offline", "This app requires a network connection for the first run. Please connect your device to the internet.");
	
				startObservingNetwork();
			}
			else retry();
		}
	}
	
	/**
	 * With a picker, the return to it is always scheduled first. Then the first reachable call
	 * triggers one refresh. Later calls open a state 5 or 1 document, wait if offline, or preview
	 * a state 0 document. For example, if a refresh has already been made, the device is online
	 * and the state is 0, the document is previewed.
	 */
	private void retry() {
		if (appDelegate().hasDocumentPicker)
			Dispatch.performSelectorAfterDelay(appDelegate(), "returnToDocumentPicker", null, 0.0);
		
		if (label != null && !refreshedDocuments && NetworkReachability.isNetworkReachable()) {
			label.setVisibility(appDelegate().hasDocumentPicker ? View.GONE : View.VISIBLE);
			PPStringUtils.setHTML(label, "pugpig_label_loading_checking_feed", "Checking for new content…");
			
			// If the delegate is already loading, no refresh is made and the flag stays false, so
			// a later retry tries again.
			if (!appDelegate().isLoading()) {
				refreshButton.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				
				appDelegate().refreshDocuments();
				refreshedDocuments = true;
			}
		}
		else if (latestDocument != null && (latestDocument.state() == 5 || latestDocument.state() == 1))
			openLatestDocumentDelayed();
		else if (!NetworkReachability.isNetworkReachable())
			waitForConnection();
		else if (latestDocument != null && latestDocument.state() == 0)
			PPDocumentUtils.previewDocument(latestDocument);
	}
	
	/**
	 * openLatestDocument checks the state again after the one-second delay, since it may change
	 * meanwhile; if it no longer qualifies, retry runs.
	 */
	private void openLatestDocumentDelayed() {
		PPDispatchUtils.performNewSelectorAfterDelay(this, "openLatestDocument", null, 1.0);
	}

	private void openLatestDocument() {
		if (latestDocument != null && (latestDocument.state() == 5 || latestDocument.state() == 1))
			openDocument(latestDocument);
		else retry();
	}
	
	/**
	 * Observers are removed and the reference cleared before handing off, so the opened document's
	 * later state changes no longer reach this screen.
	 */
	private void openDocument(Document doc) {
		removeObservers();
		
		latestDocument = null;
		
		appDelegate().openDocument(doc);
	}

	/**
	 * Only the observed latest document is handled; anything else is just logged.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
	    if (object instanceof Document && latestDocument != null) {
	    	if (keyPath.equals("downloadProgress")) {
	    		if (progress != null && latestDocument != null) {
	    			progress.setVisibility(View.VISIBLE);
	    			float p = latestDocument.downloadProgress();
	    			// Progress is clamped to 0..1 and scaled: 0.42 gives 42, 1.3 gives 100 and
	    			// -0.2 gives 0.
	    			progress.setProgress((int)(100.0f * Math.min(Math.max(0.0f, p), 1.0f)));
	    		}
	    	}
	    	else if (keyPath.equals("state")) {
	    		if (latestDocument.state() == 4) {
	    			if (label != null) {
	    				progress.setVisibility(View.INVISIBLE);
	    				label.setVisibility(View.VISIBLE);
	    				PPStringUtils.setHTML(label, "pugpig_label_loading_unpacking", "Unpacking…");
	    			}
	    		}
	    		else if (latestDocument.state() == 5 || latestDocument.state() == 0) {
	                // The garbage collector runs for states 5 and 0 before this screen reacts to
	                // either.
	                GarbageCollector.sharedGarbageCollector().gc(latestDocument);
	    			
	    			if (latestDocument.state() == 5)
		                openLatestDocumentDelayed();
	    			else {
	    				if (label != null) {
	    					label.setVisibility(View.GONE);
	    					progress.setVisibility(View.GONE);
	    				}

	    				// Offline, retry skips the refresh branch, finds state 0 does not qualify
	    				// for opening, and so reaches waitForConnection. Online, the user is
	    				// offered the retry button.
	    				if (!NetworkReachability.isNetworkReachable()) retry();
	    				else if (refreshButton != null) refreshButton.setVisibility(View.VISIBLE);
	    			}
	    		}
	    	}
	    }
	    else {
			PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
		}
	}

	private void addObservers() {
		if (latestDocument != null) {
			latestDocument.addObserver(this, "downloadProgress", 0, null);
			latestDocument.addObserver(this, "state", 0, null);
		}

		// Registered even when there is no document, and removed in removeObservers.
		NotificationCenter.addObserver(this, "dataSourceIsAvailable", "KGIssueDataSourceReadyNotification", null);
	}
	
	private void removeObservers() {
		if (latestDocument != null) {
			latestDocument.removeObserver(this, "downloadProgress");
			latestDocument.removeObserver(this, "state");
		}
		
		NotificationCenter.removeObserver(this, "KGIssueDataSourceReadyNotification", null);
	}
	
	/**
	 * Called by name through NotificationCenter when the data-source-ready notification is posted.
	 */
	void dataSourceIsAvailable(Notification notification) {
        openLatestDocumentDelayed();
    }
	
	@Override
	public void onBackPressed() {
		// Pending delayed steps are cancelled first so none fire after the app is asked to close.
		Dispatch.cancelPreviousPerformRequest(this);
		appDelegate().closeApp();
	}
	
	/**
	 * Called by name from NetworkReachability on each change while observing.
	 */
	private void networkChange() {
		retry();
	}
	
	private void startObservingNetwork() {
		// Registration needs an application context; without one, this does nothing and the flag
		// stays false.
		if (!observingNetworkAvailability && Application.context() != null) {
			NetworkReachability.addObserver(this, "networkChange");
			observingNetworkAvailability = true;
		}
	}
	
	private void stopObservingNetwork() {
		if (observingNetworkAvailability) {
			NetworkReachability.removeObserver(this);
			observingNetworkAvailability = false;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Do not restore previous state on returning to this screen
	}
	
	/**
	 * The first-run flag is cleared before the images are checked, so the slideshow is considered
	 * only on the first run, even when there are no images. If permissions are being requested,
	 * openPicker waits for onRequestPermissionsResult.
	 */
	protected void showHelpSlideShow() {
		boolean showSlideshow = false;
		SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		
		final String IS_FIRST_TIME = "is_first_time";
		final boolean is_first_time = preferences.getBoolean(IS_FIRST_TIME, true);

		if (is_first_time) {
			preferences.edit().putBoolean(IS_FIRST_TIME, false).apply();
			
			String[] imageArray = SlideshowActivity.assetImages();
			if (imageArray.length > 0)
				showSlideshow = true;
		}
		
		if (showSlideshow) {
			Intent intent = new Intent(getContext(), SlideshowActivity.class);
			startActivityForResult(intent, 45329);
		}
		else {
			if (!PPPermissionUtils.checkingPermissions(this)) {
				openPicker();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so any return from the slideshow continues to openPicker.
		if (requestCode == 45329) {
			openPicker();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// openPicker runs whatever the grant results or the request code.
		PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);

		openPicker();
	}
}
