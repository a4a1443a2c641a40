package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PPViewUtils
{
    /** Autoresizing flags, as addSubview takes them. */
    public static final int FlexibleWidth = 2;
    public static final int FlexibleHeight = 16;

    /** The view's frame within its parent, in pixels. */
    public static Rect getViewFrame(View view)
    {
        // Width and height, not right and bottom.
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    /**
     * Adds the child to the parent at the index, framed by the rect; a flexible width or height
     * (autoresizing flags) fills the parent that way instead.
     */
    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizing, int index)
    {
        // Only the two flexible bits are read; a flexible side ignores the frame's size but keeps
        // its margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ((autoresizing & FlexibleWidth) != 0) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) frame.width,
                ((autoresizing & FlexibleHeight) != 0) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) frame.height);
        params.leftMargin = (int) frame.x;
        params.topMargin = (int) frame.y;
        // An index past the end appends.
        parent.addView(child, Math.min(index, parent.getChildCount()), params);
    }
}
