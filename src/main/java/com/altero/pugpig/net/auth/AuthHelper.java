package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

public class AuthHelper
{
    /** Tells the user why a purchase or sign-in failed; a cancel by the user is only logged. */
    public static void displayAuthError(AuthError error)
    {
        // Always logged, even when no dialog can be shown.
        PPLog.Log("AuthHelper: %s (%d)", error.getMessage(), error.code());
        Activity activity = Application.topActivity();
        // No dialog is shown without a top activity, and none for -3, a cancel by the user.
        if ((activity != null) && (error.code() != -3)) {
            new AlertDialog.Builder(activity).setTitle("Purchases and sign-in").setMessage(error.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }
}
