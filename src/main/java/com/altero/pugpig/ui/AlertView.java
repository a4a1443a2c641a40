package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

/**
 * A message with a title and buttons over the screen on top; any button closes it.
 */
public class AlertView
{
    private final String title;
    private final String message;
    private final String cancelButtonTitle;
    private final String[] otherButtonTitles;

    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String... otherButtonTitles)
    {
        this.title = title;
        this.message = message;
        this.cancelButtonTitle = cancelButtonTitle;
        // Never null, so show() can read its length.
        this.otherButtonTitles = (otherButtonTitles != null) ? otherButtonTitles : new String[0];
    }

    /** Shows the alert over the top activity; without one it is only logged. */
    public AlertDialog show()
    {
        Activity activity = Application.topActivity();
        if (activity == null) {
            PPLog.Log("AlertView: no screen to show \"%s: %s\"", title, message);
            // Callers get null here and must not use the result as a dialog.
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (cancelButtonTitle != null) {
            // Buttons have no listener, so the dialog closes itself on any press.
            builder.setNegativeButton(cancelButtonTitle, null);
        }
        // Only the first other title becomes a button; further titles are not shown.
        if ((otherButtonTitles.length > 0) && (otherButtonTitles[0] != null)) {
            builder.setPositiveButton(otherButtonTitles[0], null);
        }
        return builder.show();
    }
}
