/*
 * Builds a sign-in client from a settings dictionary and asks for credentials in a modal dialog on
 * the top activity. The constructor reads the settings once. showSignIn then either calls the
 * completion with a cancel or no-screen error, or passes the typed values and the completion to
 * loginWithSubscriberData.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

/**
 * The sign-in client of an auth provider in the settings: "Name", "Endpoint", "Methods", "Should
 * POST", and the names of the user ID and password parameters ("User ID Parameter", "Password
 * Parameter").
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation
{
    public PPPugpigAuthorisation(Dictionary config)
    {
        super((String) config.objectForKey("Name"), (String) config.objectForKey("Endpoint"),
                (Dictionary) config.objectForKey("Methods"), config.boolForKey("Should POST"));
        // Read once here. showSignIn uses them as the keys under which the typed user ID and
        // password are stored.
        userIDParameter = (String) config.objectForKey("User ID Parameter");
        passwordParameter = (String) config.objectForKey("Password Parameter");
    }

    /** Asks for the user ID and password on the top screen, then signs in with them. */
    public void showSignIn(final PugpigAuthorisationLoginCompletionHandler completion)
    {
        Activity activity = Application.topActivity();
        // With no foreground activity no dialog can be shown, so the completion gets code -7 at
        // once and no sign-in is tried.
        if (activity == null) {
            completion.run(new AuthError(-7));
            return;
        }
        // The click handlers read their fields from this same inflated form.
        final View form = activity.getLayoutInflater().inflate(R.layout.teststore_login, null);
        // Not cancelable, so back presses and outside taps do not dismiss it. The completion is
        // reached only through one of the two buttons.
        new AlertDialog.Builder(activity).setTitle(name()).setView(form).setCancelable(false)
                .setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Keys are the configured parameter names and values the typed text. For
                        // example, a parameter "u" and the typed text "abc" give u=abc.
                        Dictionary subscriber = new Dictionary();
                        subscriber.setObject(((TextView) form.findViewById(R.id.userID)).getText().toString(), String.valueOf(userIDParameter));
                        subscriber.setObject(((TextView) form.findViewById(R.id.password)).getText().toString(), String.valueOf(passwordParameter));
                        loginWithSubscriberData(subscriber, completion);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Code -3 is the cancel code, which AuthHelper.displayAuthError only logs
                        // and does not show.
                        completion.run(new AuthError(-3));
                    }
                }).show();
    }
}
