package com.altero.pugpig.app;

import com.altero.pugpig.util.PPDummyStreamHandler;

/**
 * Lets java.net.URL be built for schemes that the app hands to Android (such as tel:).
 */
public class PugpigStreamHandler extends PPDummyStreamHandler
{
}
