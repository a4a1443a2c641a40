package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.altero.pugpig.scrapbooking.Scrapbook;

public class PPScrapbookDetailsView extends FrameLayout
{
    private static UnsupportedOperationException open()
    {
        return new UnsupportedOperationException("issue 5: PPScrapbookDetailsView");
    }

    public PPScrapbookDetailsView(Context context)
    {
        super(context);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) { throw open(); }
    public void setCurrentPageNumber(int pageNumber) { throw open(); }
    public void setCurrentScrapbook(Scrapbook scrapbook) { throw open(); }
    public void setReservedThumbnailAreaWithTop(float top) { throw open(); }
    public void updateDescriptionsAsync() { throw open(); }
    public void destroy() { throw open(); }
}
