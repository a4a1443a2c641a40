package com.altero.pugpig.app;

/**
 * The application's delegate: told when the app launches, becomes active, resigns active and
 * moves between background and foreground.
 */
public interface ApplicationDelegate
{
    /**
     * Each call matches the Application notification of the same name.
     */
    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    void didEnterBackground();

    void willEnterForeground();
}
