/*
 * Initialises the shared delegate, then opens the launching intent's URI as a deep link or falls
 * back to the splash screen.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;

public class AppViewController extends AppCompatViewController {

	@Override
	public void init(){
		AppDelegate appDelegate = (AppDelegate) Application.delegate();
		appDelegate.init();
		// A missing intent or URI is passed on as null.
		if(!appDelegate.handleDeepLink(getIntent() == null || getIntent().getData() == null ? null : getIntent().getData())){
			appDelegate.showSplashScreen();
		}
	}
}
