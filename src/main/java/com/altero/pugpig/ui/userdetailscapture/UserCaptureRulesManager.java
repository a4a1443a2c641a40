/*
 * Decides when to ask the user for their details, driven by the analytics callbacks it receives as
 * a KGAnalytics listener. Each session start (at initialisation and on return to the foreground)
 * adds one to a session count kept in user defaults. Once that count passes the configured
 * threshold, and no earlier capture or repeat limit stops it, a countdown in milliseconds is
 * armed. The countdown runs only between a view appearing and disappearing; when it ends, the form
 * is scheduled for ten seconds after a document view appears, and the request is cancelled if that
 * view goes first. A capture stores a timestamp, while a skip or failure clears the timestamp and
 * session count so counting starts over.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.os.CountDownTimer;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

public class UserCaptureRulesManager extends KGAnalyticsContext implements KGAnalytics
{
    private static final String PPUserCaptureTimeCaptured = "PPUserCaptureTimeCaptured";
    private static final String PPUserCaptureTimesShown = "PPUserCaptureTimesShown";
    private static final String PPUserCaptureSessionCount = "PPUserCaptureSessionCount";

    /**
     * Set true when the form is requested, and false again after any capture, skip or failure
     * callback.
     */
    private boolean capturingDetails;
    /**
     * Defaults, each replaced when the Sessions, Timeout or Repeats key is present in the
     * parameters.
     */
    private int sessionsBeforeShowingUserCapture = 4;
    /**
     * Seconds; startSession multiplies by 1000, so 60 arms a 60000 ms countdown.
     */
    private float timeBeforeShowingUserCapture = 60;
    /**
     * Zero or less removes the limit, because startSession checks the count only when this is
     * above zero.
     */
    private int maximumTimesToPresentUserCapture = 8;
    private boolean mustCaptureDetails = false;

    private CountDownTimer stopwatch = null;
    /**
     * Zero means not armed, a positive value is the milliseconds left, and -1 means finished; any
     * nonzero value makes startSession return at once.
     */
    private long stopwatchTimeRemaining = 0;

    /**
     * The overrides are read before startSession so that the first session already uses them;
     * returns the result of the superclass init, cast back to this type.
     */
    public UserCaptureRulesManager initWithParameters(Dictionary dict)
    {
        if ( null != dict )
        {
            if ( null != dict.objectForKey("Sessions") )
                sessionsBeforeShowingUserCapture = dict.integerForKey("Sessions");
            if ( null != dict.objectForKey("Timeout") )
                timeBeforeShowingUserCapture = dict.floatForKey("Timeout");
            if ( null != dict.objectForKey("Repeats") )
                maximumTimesToPresentUserCapture = dict.integerForKey("Repeats");
        }

        startSession();

        return (UserCaptureRulesManager)super.init();
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        super.trackApplicationWillEnterForeground();

        // Each return to the foreground counts as a new session, unless the countdown is already
        // armed or finished.
        startSession();
    }

    @Override
    public void trackUserDataCapture()
    {
        super.trackUserDataCapture();

        UserDefaults defaults = new UserDefaults();
        // Stores epoch seconds as an int; any nonzero value here stops startSession from counting
        // further sessions.
        defaults.setInteger((int)(System.currentTimeMillis() / 1000), PPUserCaptureTimeCaptured);
        defaults.synchronize();

        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        super.trackUserDataCaptureFailedWithError(error);

        // Clearing the timestamp and session count restarts the threshold, but the times-shown
        // count is kept, so the Repeats limit still caps attempts.
        resetSessionTracking();
        capturingDetails = false;
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        super.trackUserDataCaptureSkipped();

        resetSessionTracking();
        capturingDetails = false;
    }

    public void trackViewWillAppear(ViewController controller)
    {
        super.trackViewWillAppear(controller);

        // Resumes from whatever time was saved when the previous view disappeared.
        startStopwatch();

        if ( mustCaptureDetails )
            showCaptureFormAfterDelay(controller);
    }

    private void showCaptureFormAfterDelay(ViewController controller)
    {
        // Only document views trigger the form; otherwise mustCaptureDetails stays set and the
        // next document view to appear schedules it.
        if ( !(controller instanceof DocumentViewController) )
            return;

        // Replaces any pending request, so only one call fires, ten seconds after the latest
        // document view appeared.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "captureUserDetails", null, 10);
    }

    public void trackViewWillDisappear(ViewController controller)
    {
        super.trackViewWillDisappear(controller);

        stopStopwatch();

        // Leaving the document before the ten seconds pass cancels the form; it is scheduled again
        // when a document view next appears.
        if ( mustCaptureDetails && (controller instanceof DocumentViewController) )
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "captureUserDetails", null);
    }

    public void trackFirstRun()
    {

    }

    public void trackDownloadError(Document doc, String errorMessage)
    {

    }

    private void startSession()
    {
        // Stops a second foreground event from re-arming a countdown that is running or has ended.
        if ( stopwatchTimeRemaining != 0 )
            return; // countdown already started or finished

        PPLog.Log("UserCaptureRulesManager: startSession");

        UserDefaults defaults = new UserDefaults();

        int timesShown = defaults.integerForKey(PPUserCaptureTimesShown);
        // Example: with Repeats 8 and the form shown 8 times, nothing is armed again.
        if ( maximumTimesToPresentUserCapture > 0 && timesShown >= maximumTimesToPresentUserCapture )
            return; // we've shown as often as allowed

        int timeCaptured = defaults.integerForKey(PPUserCaptureTimeCaptured);
        PPLog.Log("UserCaptureRulesManager: startSession timeCaptured %s", timeCaptured);
        if ( timeCaptured != 0 )
            return; // details already captured

        int sessionCount = defaults.integerForKey(PPUserCaptureSessionCount);
        // The session is counted before the comparison: with Sessions 4, the fifth session (count
        // 5) arms the countdown.
        sessionCount++;
        defaults.setInteger(sessionCount, PPUserCaptureSessionCount);
        if ( sessionCount > sessionsBeforeShowingUserCapture )
            stopwatchTimeRemaining = (long)(timeBeforeShowingUserCapture * 1000);

        defaults.synchronize();

        // The last value logged is the configured seconds, not the millisecond figure.
        PPLog.Log("UserCaptureRulesManager: startSession sessionCount=%s sessionsBeforeShowingUserCapture=%s stopwatchTimeRemaining=%ss", sessionCount, sessionsBeforeShowingUserCapture, timeBeforeShowingUserCapture);
    }

    /**
     * Called by name through the dispatch helpers; clearing mustCaptureDetails stops views that
     * appear later from scheduling the form again.
     */
    private void captureUserDetails()
    {
        capturingDetails = true;

        AppDelegate delegate = (AppDelegate) Application.delegate();
        delegate.captureUserDetails();

        UserDefaults defaults = new UserDefaults();
        int timesShown = defaults.integerForKey(PPUserCaptureTimesShown) + 1;
        defaults.setInteger(timesShown, PPUserCaptureTimesShown);
        defaults.synchronize();

        mustCaptureDetails = false;
    }

    private void resetSessionTracking()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.remove(PPUserCaptureTimeCaptured);
        defaults.remove(PPUserCaptureSessionCount);
        defaults.synchronize();
    }

    /**
     * A timer is built only if none exists and time remains, so a finished countdown (-1) never
     * builds one.
     */
    private void startStopwatch()
    {
        if ( null == stopwatch && stopwatchTimeRemaining > 0 )
        {
            stopwatch = new CountDownTimer(stopwatchTimeRemaining, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Saving the remaining milliseconds lets a timer cancelled in stopStopwatch be
                    // rebuilt later with just the rest of the time.
                    stopwatchTimeRemaining = millisUntilFinished;
                }

                public void onFinish() {
                    PPLog.Log("UserCaptureRulesManager: countdown finished, user capture next time the user is in a document for 10s");
                    mustCaptureDetails = true;
                    // -1 is nonzero, so startSession will not re-arm, and it is not positive, so
                    // startStopwatch builds no new timer.
                    stopwatchTimeRemaining = -1;
                    // Shows the form only if the top view is a document view at that moment.
                    showCaptureFormAfterDelay(Application.topViewController());
                }
            };
        }

        if ( null != stopwatch )
            stopwatch.start();
    }

    private void stopStopwatch()
    {
        if ( null != stopwatch )
            stopwatch.cancel();

        // Cleared so that the next startStopwatch builds a fresh timer from the saved remaining
        // time.
        stopwatch = null;
    }
}
