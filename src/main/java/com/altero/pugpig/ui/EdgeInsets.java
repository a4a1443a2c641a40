package com.altero.pugpig.ui;

/**
 * Insets from the top, left, bottom and right edges.
 */
public class EdgeInsets
{
    public final float top;
    public final float left;
    public final float bottom;
    public final float right;

    /**
     * The argument order is top, left, bottom, right. The values cannot change afterwards.
     */
    public EdgeInsets(float top, float left, float bottom, float right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
