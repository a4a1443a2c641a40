package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.urbanairship.Autopilot;

public class KGUASDKPushNotificationProvider implements KGPushProvider
{
	/**
	 * This overload does no setup and returns null.
	 */
	@Override
	public Object init()
	{
		return null;
	}

	@Override
	public Object init(Dictionary options)
	{
		// Starts the Airship SDK, which uses the Autopilot declared for the app.
		Autopilot.automaticTakeOff(Application.context());
		return this;
	}

	@Override
	public void didReceiveNotification(Dictionary options)
	{

	}
}
