/*
 * Push provider that hands Airship take-off to the Autopilot and copies user details into push
 * tags.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

import java.util.HashSet;
import java.util.Set;

public class KGUASDKPushNotificationProvider implements KGPushProvider, PPUserData
{
	@Override
	public Object init()
	{
		return null;
	}

	@Override
	public Object init(Dictionary options)
	{
		// Options are ignored; take-off uses the application context and returns the provider,
		// unlike the no-argument init.
		Autopilot.automaticTakeOff(Application.context());
		return this;
	}

	@Override
	public void didReceiveNotification(Dictionary options)
	{

	}

	/**
	 * The user's details become push tags such as "Email:<address>", added to those set.
	 */
	@Override
	public void setUserData(Dictionary userData)
	{
		// Existing tags are kept, so a changed value adds a new key:value tag beside the old one.
		Set<String> tags = new HashSet<String>(UAirship.shared().getPushManager().getTags());
		for (String key : userData.allKeys()) tags.add(key + ":" + userData.objectForKey(key));
		UAirship.shared().getPushManager().setTags(tags);
	}
}
