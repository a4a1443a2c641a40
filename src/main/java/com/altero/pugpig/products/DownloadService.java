/*
 * Runs as an Android started service that refreshes the OPDS feed from the app's active endpoint
 * and then may download one edition in the background. Each start reads an edition ID and a push
 * flag from the intent's URI; push-triggered starts are dropped unless the current network type is
 * allowed by the automatic download settings. After the feed callback picks a document,
 * exitAfterDocumentDownload polls it every 500 ms until it is downloaded, clearing, failed to
 * start or stalled for 60 seconds, and then calls stopSelf with that start's ID. The document,
 * attempt count, progress tracking, start ID and push flag are instance fields, so every start
 * command handled by one service instance shares and overwrites them.
 */
package com.altero.pugpig.products;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

/** The Download Service updates the OPDS feed and, if automatic downloads are allowed,
 *  downloads the Edition specified by the uri parameter. */
public class DownloadService extends Service {

   /**
    * downloadAttempts is only ever incremented, so a download is started at most once per service
    * instance; a later poll that still sees state 0 or 1 aborts.
    */
   private static final int MAX_DOWNLOAD_ATTEMPTS = 1;
   /**
    * Seconds the download progress may stay the same before makingProgress gives up; at one poll
    * per 500 ms this is about 120 polls.
    */
   private static final int NO_PROGRESS_TIMEOUT   = 60;

   /**
    * Set in the feed callback just before polling starts, and read by every delayed poll.
    */
   private Document      document         = null;
   private int           downloadAttempts = 0;
   /**
    * Moment the progress was first seen unchanged; null while it keeps changing.
    */
   private Date          lastProgressUnchanged = null;
   /**
    * Starts at -1 so the first poll records a change: a first progress of 0.0 differs from -1, is
    * stored, and counts as progress.
    */
   private float         lastProgress = -1f;
   /**
    * Kept only for log lines in startedDownloadingDocument; each onStartCommand overwrites it.
    */
   private int           startId;
   /**
    * Chooses auto versus normal download and whether analytics events are sent; rewritten on each
    * start.
    */
   private boolean       triggeredByPush = false;

   @Override
   public void onCreate() {
      // Initialisation happens here so the delegate is ready before any start command reads its
      // settings or endpoint.
      PPAppUtils.initialise(this);

      AppDelegate delegate = (AppDelegate)Application.delegate();
      delegate.init();

      PPLog.Log("DownloadService: Service started");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      this.startId = startId;
      // A null intent is treated as a URI with no edition ID and no push flag.
      downloadDocument((intent == null) ? null : intent.getData(), startId);
      // The system redelivers the intent if the process dies before stopSelf is called for this
      // start ID.
      return Service.START_REDELIVER_INTENT;
   }

   @Nullable
   @Override
   public IBinder onBind(Intent intent) {
      // Binding is not supported; the service works only through start commands.
      return null;
   }

   private void downloadDocument(Uri uri, final int startId) {
      // With no editionID parameter the feed callback falls back to the first known document.
      String editionID = (uri == null) ? null : uri.getQueryParameter("editionID");

      // Defaults to false when the parameter is absent.
      triggeredByPush = (uri != null) && uri.getBooleanQueryParameter("triggered_by_push", false);
      AppDelegate delegate = (AppDelegate)Application.delegate();

      // If the update was from push, then check it's allowed by automatic download settings
      boolean allowAutomaticDownloads = triggeredByPush && (
                                     (delegate.allowMobileAutomaticDownloads() &&
                                     NetworkReachability.networkReachabilityState() ==
                                     NetworkReachability.State.Mobile) ||
                                     (delegate.allowWifiAutomaticDownloads() &&
                                     NetworkReachability.networkReachabilityState() ==
                                     NetworkReachability.State.Wifi));
      // A push-triggered start goes on only if Wi-Fi automatic downloads are allowed while on
      // Wi-Fi, or mobile ones are allowed while on mobile data. Everything else is deferred and
      // the service stops.
      if (triggeredByPush && !allowAutomaticDownloads) {
         // Only this start ID is stopped, so other pending starts keep the service alive.
         PPLog.Log("DownloadService[%d]: Not allowed to use mobile data, aborting", startId);
         KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
         stopSelf(startId);
         return;
      }

      // Update the OPDS feed and then try to download the document
      URL url = URLUtils.URLWithString(delegate.activeEndpoint());
      // A missing or unparseable endpoint stops the start without any analytics event.
      if (url == null) {
         PPLog.Log("DownloadService[%d]: No endpoint found, aborting", startId);
         stopSelf(startId);
      } else {
         PPLog.Log("DownloadService: updating OPDS %s", url.toString());
         // The update is asynchronous; document selection and downloading happen only in the
         // callback below.
         DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, false, true,
            new DocumentManager.OPDSResponseHandler() {
               @Override
               public void apply(int numDocumentsAddedOrRemoved, Exception error) {
                  PPLog.Log("DownloadService[%d]: OPDS updated", startId);

                  // The error is handed to the delegate, but the callback still goes on to pick a
                  // document whether or not the update failed.
                  delegate.setOPDSUpdated(url, error);
                  DocumentManager.sharedManager().resumeDownloads();

                  // See if we need to auto-download a document
                  Document document = null;
                  // An edition ID that is not in the feed leaves document null, which the log
                  // message below reports as "could not be found".
                  if (editionID != null)
                     document = DocumentManager.sharedManager().documentWithUuid(editionID);
                  else if (DocumentManager.sharedManager().documents().size() > 0) {
                     PPLog.Log("DownloadService[%d]: No edition ID specified, fetching first document", startId);
                     document = DocumentManager.sharedManager().documents().get(0);
                  }
                  if (PPDocumentUtils.canDownloadAutomatically(document)) {
                     PPLog.Log("DownloadService[%d]: Automatically downloading edition '%s'",
                               startId, document.uuid());
                     // Stored in the field because the delayed polls read it instead of a
                     // parameter.
                     DownloadService.this.document = document;
                     exitAfterDocumentDownload(startId);
                  } else {
                     PPLog.Log("DownloadService[%d]: Document '%s' %s", startId,
                               (document == null) ? (editionID != null) ? editionID : "(null)" :
                                                                                   document.uuid(),
                               (document == null) ? "could not be found" :
                               (document.state() == 5) ? "is already downloaded" :
                                                         "access denied");
                     if (triggeredByPush)
                        KGAnalyticsManager.sharedInstance().trackOPDSFeedPushNoAction();
                     stopSelf(startId);
                  }
               }
            });
      }
   }

   /**
    * The checks run in a fixed order: state 5 comes before startedDownloadingDocument, so a
    * finished document is never restarted, and makingProgress is reached only once a download has
    * started or is running. Each terminal branch stops this start ID; only the last branch
    * reschedules.
    */
   private void exitAfterDocumentDownload(final int startId) {
      if (document == null) {
         PPLog.Log("DownloadService[%d]: No document, aborting", startId);
         if (triggeredByPush)
            KGAnalyticsManager.sharedInstance().trackOPDSFeedPushNoAction();
         stopSelf(startId);

      } else if (document.state() == 5) { // downloaded
         PPLog.Log("DownloadService[%d]: Downloaded %s, finished", startId, document.uuid());
         if (triggeredByPush)
            KGAnalyticsManager.sharedInstance().trackAutoDownloadEnd(document);
         stopSelf(startId);

      } else if (document.state() == 6) { // clearing
         PPLog.Log("DownloadService[%d]: Document %s is clearing, aborting", startId,
                   document.uuid());
         if (triggeredByPush)
            KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
         stopSelf(startId);

      } else if (!startedDownloadingDocument()) {// Neither downloaded nor in the process of downloading
         PPLog.Log("DownloadService[%d]: Unable start downloading document %s, aborting", startId,
                   document.uuid());

         if (triggeredByPush)
            KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
         stopSelf(startId);

      } else if (!makingProgress()) {
         PPLog.Log("DownloadService[%d]: Failed to make any download progress before timeout (%s)," +
                   " aborting", startId, document.uuid());
         if (triggeredByPush)
            KGAnalyticsManager.sharedInstance().trackAutoDownloadFailed(document);
         stopSelf(startId);
      } else {
         PPLog.Log("DownloadService[%d]: Downloading %s, state: %d, progress: %f",
                   startId, document.uuid(), document.state(), document.downloadProgress());

         // Still downloading, check again after a short delay
         new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  exitAfterDocumentDownload(startId);
               }
            }, 500);
      }
   }

   /**
    * Returns true when the state is neither 0 nor 1, or when a download was just started; false
    * once the attempt limit is reached or any call throws. Example: at state 0, the first poll
    * starts a download and downloadAttempts becomes 1; if a later poll still sees state 0, 1 is
    * not below 1, so it returns false and the service aborts.
    */
   private boolean startedDownloadingDocument() {
      try {
         if ((document.state() == 0) ||
             (document.state() == 1)) {

            // Try to start downloading
            if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {
               downloadAttempts++;
               PPLog.Log("DownloadService[%d]: Downloading %s", startId, document.uuid());
               // Push-triggered starts go through the automatic download path; other starts use a
               // normal download.
               if (triggeredByPush)
                  PPDocumentUtils.autoDownloadDocument(document);
               else
                  PPDocumentUtils.downloadDocument(document);
            } else {
               PPLog.Log("DownloadService[%d]: Reached max download attempts (%d) for %s ",
                         startId, downloadAttempts, document.uuid());
               return false;
            }
         }
      } catch (Exception error) {
         return false;
      }
      return true;
   }

   /**
    * Returns false only after progress has stayed equal for at least NO_PROGRESS_TIMEOUT seconds.
    * Example: progress stays at 0.4; the first equal poll stores the time, and after 59.9 s
    * integer division gives 59, so it still returns true; at 60 s it returns false.
    */
   private boolean makingProgress() {

      // If the progress has changed, record it now
      if (lastProgress != document.downloadProgress()) {
         lastProgressUnchanged = null;
         lastProgress = document.downloadProgress();

      } else {
         // otherwise, check how long it has been unchanged
         Date now = new Date();

         // First time we know the progress is unchanged, so set the time but return as still making progress
         if (lastProgressUnchanged == null)
            lastProgressUnchanged = new Date();
         else {
            // Otherwise check if we've gone past the time given for trying
            long elapsedSeconds = (now.getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (elapsedSeconds >= NO_PROGRESS_TIMEOUT) {
               PPLog.Log("DownloadService[%d]: Reached no progress download timeout (%d seconds) for %s ",
                         startId, elapsedSeconds, document.uuid());
               return false;
            }
         }
      }
      return true;
   }
}
