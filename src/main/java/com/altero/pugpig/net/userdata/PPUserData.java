package com.altero.pugpig.net.userdata;

/**
 * Takes the user's details captured by the app.
 */
public interface PPUserData
{
}
