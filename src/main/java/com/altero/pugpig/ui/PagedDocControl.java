package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PagedDocControl extends FrameLayout
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 4: PagedDocControl");
    }

    public PagedDocControl(Context context)
    {
        super(context);
    }

    public void setPageSeparation(EdgeInsets insets) { throw open(); }
    public void setThumbnailPositionWithTop(float bottom, float top) { throw open(); }
    public float thumbPageNumber() { throw open(); }
    public boolean isFullPageMode() { throw open(); }
    public void setFullPageMode(boolean fullPageMode) { throw open(); }
    public void setFullPageMode(boolean fullPageMode, boolean animated) { throw open(); }
    public PagedDocControl innerPagedDocControlEx() { throw open(); }
    public ImageView coverView() { throw open(); }
    public void setShowAllPanes(boolean showAllPanes) { throw open(); }
    public void setPageNumber(int pageNumber) { throw open(); }
    public void setPageNumber(int pageNumber, boolean animated) { throw open(); }
    public int pageNumber() { throw open(); }
    public void setHidden(boolean hidden) { throw open(); }
}
