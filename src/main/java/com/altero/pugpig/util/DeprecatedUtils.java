package com.altero.pugpig.util;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls whose platform form has changed across Android versions.
 */
public class DeprecatedUtils
{
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        // Removes the listener from the tree observer the view has now.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
