package com.altero.pugpig.ui;

import com.altero.pugpig.app.AppCompatViewController;

import java.net.URL;

public class BrowserViewController extends AppCompatViewController
{
    public static boolean isSupportedScheme(String scheme)
    {
        throw new UnsupportedOperationException("issue 4: BrowserViewController.isSupportedScheme");
    }

    public void loadURL(URL url)
    {
        throw new UnsupportedOperationException("issue 4: BrowserViewController.loadURL");
    }
}
