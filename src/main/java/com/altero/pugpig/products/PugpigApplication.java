package com.altero.pugpig.products;

/**
 * The app's Application, named in the manifest: it starts the Pugpig Products library.
 */
public class PugpigApplication extends android.app.Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any activity is created, so every screen finds the library started.
        PugpigProducts.init(this);
    }
}
