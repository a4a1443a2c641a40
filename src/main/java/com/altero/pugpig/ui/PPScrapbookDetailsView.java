/*
 * Shows the current scrapbook page's edition name and page number in a label that fills the top of
 * the view, down to where the thumbnail area begins. The scrapbook, the page index and the
 * reserved fraction are set separately, and each setter refreshes either the text or the layout.
 * onMeasure turns the fraction into the label's pixel height.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Shows the description of the scrapbook's current page (its edition's name and page) just above
 * the area reserved for the thumbnails.
 */
public class PPScrapbookDetailsView extends FrameLayout
{
    private final TextView descriptionLabel;
    private Scrapbook scrapbook;
    private int currentPageNumber;
    /**
     * A fraction of the view's height, not a pixel value.
     */
    private float reservedTop;

    public PPScrapbookDetailsView(Context context)
    {
        super(context);
        descriptionLabel = new TextView(context);
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        addView(descriptionLabel);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame)
    {
        // The frame's width and height become the layout size, truncated to whole pixels.
        setLayoutParams(new LayoutParams((int) frame.width, (int) frame.height));
        setX(frame.x);
        setY(frame.y);
        return this;
    }

    public void setCurrentPageNumber(int pageNumber)
    {
        currentPageNumber = pageNumber;
        updateDescription();
    }

    public void setCurrentScrapbook(Scrapbook scrapbook)
    {
        this.scrapbook = scrapbook;
        updateDescription();
    }

    /** The thumbnails take the view from this fraction of its height down; the label ends there. */
    public void setReservedThumbnailAreaWithTop(float top)
    {
        reservedTop = top;
        requestLayout();
    }

    public void updateDescriptionsAsync()
    {
        // Passes this view and the method name updateDescription to
        // Dispatch.performSelectorOnMainThread.
        Dispatch.performSelectorOnMainThread(this, "updateDescription", null);
    }

    public void destroy()
    {
        // Drops the scrapbook before detaching, so a later description update shows empty text.
        scrapbook = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // For a reservedTop of 0.75 and an 800-pixel height the label is 600 pixels tall; its
        // bottom gravity sets the text just above the thumbnails.
        descriptionLabel.getLayoutParams().height = (int) (reservedTop * MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateDescription()
    {
        Dictionary page = (scrapbook != null) ? scrapbook.pageAtIndex(currentPageNumber) : null;
        // The stored pageNumber counts from zero, so a stored 0 is shown as "Page 1"; with no
        // scrapbook or no page at that index the label is empty.
        descriptionLabel.setText((page == null) ? "" : page.objectForKey("name") + "\n" + String.format(
                PPStringUtils.getLocalizedString("pugpig_scrapbooking_page", "Page %d"),
                page.integerForKey("pageNumber") + 1));
    }
}
