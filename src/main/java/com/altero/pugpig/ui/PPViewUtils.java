package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

public class PPViewUtils
{
    public static Rect getViewFrame(View view)
    {
        throw new UnsupportedOperationException("issue 4: PPViewUtils.getViewFrame");
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame, int a, int b)
    {
        throw new UnsupportedOperationException("issue 4: PPViewUtils.addSubview");
    }
}
