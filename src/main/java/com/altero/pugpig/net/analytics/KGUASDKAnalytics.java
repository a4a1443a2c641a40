/*
 * Forwards app analytics callbacks to the Urban Airship SDK: each overridden method first runs the
 * base-class tracking, then records a custom event and, for most actions, updates push tags. The
 * tag set belongs to this instance and is passed whole to the push manager after every change, so
 * tags gathered by earlier calls on the same instance are sent again each time.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link KGAnalyticsContext} implementation that sends custom events and push tags to Urban Airship.
 */

public class KGUASDKAnalytics extends KGAnalyticsContext {
	
	/**
	 * Only the download-complete, open, purchase, login and logout calls change this set. Because
	 * it is a set, repeating an action adds no duplicate tag.
	 */
	private Set<String> mTags = new HashSet<String>();
	
	/**
	 * Looked up once when the object is built, not on each call.
	 */
	final private UAirship mUAirship = UAirship.shared();
	
	final private String mLoggedIn = "LoggedIn";
		
	
	public KGUASDKAnalytics() {
	}
	
	public void trackDownloadEnd(Document document) {
		super.trackDownloadEnd(document);
		
		// For a document whose uuid is "abc", the event name and the tag are both
		// "DownloadCompleted:abc", so each document gets its own tag.
		String tag = "DownloadCompleted:" + document.uuid();
		
		CustomEvent.Builder builder = new CustomEvent.Builder(tag);
		
		mTags.add(tag);
		
		mUAirship.getAnalytics().addEvent(builder.create());
		
		mUAirship.getPushManager().setTags(mTags);
	}
	
	public void trackDocumentOpen(Document document) {
		super.trackDocumentOpen(document);
		
		String tag = "EditionOpened:" + document.uuid();
		
		CustomEvent.Builder builder = new CustomEvent.Builder(tag);
		
		mTags.add(tag);
		
		mUAirship.getAnalytics().addEvent(builder.create());
	    
		mUAirship.getPushManager().setTags(mTags);
	}
	
	public void trackSingleIssuePurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider) {
		super.trackSingleIssuePurchase(productIdentifier, currency, amount, transactionId, storeProvider);
		
		// The purchase amount becomes the event value. The tag uses a different prefix
		// ("Purchased") and carries no amount.
		CustomEvent.Builder builder = new CustomEvent.Builder("SingleIssuePurchase:" + productIdentifier).setEventValue(amount);
		
		mTags.add("SingleIssuePurchased:" + productIdentifier);
		
		mUAirship.getAnalytics().addEvent(builder.create());
	    
		mUAirship.getPushManager().setTags(mTags);
	}
	
	public void trackLogin() {
		super.trackLogin();
		
		CustomEvent.Builder builder = new CustomEvent.Builder("Login");
		
		// This is one fixed tag, so logging in twice leaves a single entry; trackLogout removes
		// the same string.
		mTags.add(mLoggedIn);
		
		mUAirship.getAnalytics().addEvent(builder.create());
		
		mUAirship.getPushManager().setTags(mTags);
	}
	
	public void trackLoginFailedWithError(AuthError error) {
		super.trackLoginFailedWithError(error);
		
		// Failures only log an event; the tag set is untouched and is not re-sent.
		CustomEvent.Builder builder = new CustomEvent.Builder("LoginFailed");
		
		mUAirship.getAnalytics().addEvent(builder.create());
	}
	
	public void trackSubscriptionPurchase(String productIdentifier, String currency, double amount, String transactionId, String storeProvider) {
		super.trackSubscriptionPurchase(productIdentifier, currency, amount, transactionId, storeProvider);
		
		CustomEvent.Builder builder = new CustomEvent.Builder("SubscriptionPurchase:" + productIdentifier).setEventValue(amount);
			
		mUAirship.getAnalytics().addEvent(builder.create());
	    
		// Unlike the single-issue tag, this one has no product identifier, so every subscription
		// purchase maps to the same tag.
		mTags.add("SubscriptionPurchased");
		
		mUAirship.getPushManager().setTags(mTags);
	}
	
	public void trackDownloadFailed(Document document) {
		super.trackDownloadFailed(document);
		
		CustomEvent.Builder builder = new CustomEvent.Builder("DownloadFailed:" + document.uuid());
			
		mUAirship.getAnalytics().addEvent(builder.create());
	}
	
	public void trackLogout() {
		super.trackLogout();
		
		CustomEvent.Builder builder = new CustomEvent.Builder("Logout");
		
		// Removing a tag that was never added changes nothing, but the set is still re-sent below.
		mTags.remove(mLoggedIn);
		
		mUAirship.getAnalytics().addEvent(builder.create());
		
		mUAirship.getPushManager().setTags(mTags);
	}

}
