package com.altero.pugpig.net.pushnotification;

public interface KGPushProvider
{
}
