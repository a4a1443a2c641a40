package com.altero.pugpig.net.pushnotification;

public class KGPushProviderManager
{
}
