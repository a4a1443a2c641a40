package com.altero.pugpig.products.slideshow;

import android.app.Activity;

public class SlideshowActivity extends Activity
{
    /** The slide images in the assets. None until issue 4 lands. */
    public static String[] assetImages()
    {
        return new String[0];
    }
}
