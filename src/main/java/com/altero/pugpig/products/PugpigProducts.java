package com.altero.pugpig.products;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.SandboxReset;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

public class PugpigProducts {

   // Initialise the Pugpig Products library, should be called "early" during the starting up of your
   // own application
   public static void init(Context context) {
      // The sandbox reset runs before the shared app utilities are initialised.
      SandboxReset.sharedInstance().onApplicationCreate(context);
      // The application context is stored, so no Activity outlives its lifecycle through it.
      PPAppUtils.initialise(context.getApplicationContext());
   }

   // Attempts to handle the URI for the PugpigProducts library,
   // return true if successful, false if we could not handle the url
   public static boolean handleURI(Uri uri) {
      // Returns false when there is no delegate yet, without trying to handle the link.
      return appDelegate() != null && appDelegate().handleDeepLink(uri);
   }

   // Opens an "external" url
   public static boolean openURL(URL url) {
      return PPBrowserHelper.openURL(url);
   }

   public static int contentFontSize() {
     // Returns 0 when there is no delegate, which callers should treat as unknown rather than a
     // real size.
     return (appDelegate() != null) ? appDelegate().contentFontSize() : 0;
   }

   public static boolean setContentFontSize(int size) {
      return (appDelegate() != null) ? appDelegate().setContentFontSize(size) : false;
   }

   public static boolean contentNightMode() {
      UserDefaults defaults = new UserDefaults();
      // Reads the stored preference directly, so it works even before a delegate exists.
      return defaults.boolForKey("KGNightMode");
   }

   public static boolean setContentNightMode(boolean nightMode) {
      return (appDelegate() != null) ? appDelegate().setNightMode(nightMode) : false;
   }

   private static AppDelegate appDelegate() {
      return (AppDelegate)Application.delegate();
   }
}
