/*
 * An immutable float width and height that compares and hashes by value.
 */
package com.altero.pugpig.ui;

/**
 * A width and height.
 */
public class Size
{
    public final float width;
    public final float height;

    public Size(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Size) && (((Size) o).width == width) && (((Size) o).height == height);
    }

    @Override
    public int hashCode()
    {
        // Both floats' raw bits are combined with the width weighted by 31, so swapping width and
        // height usually changes the hash.
        return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
    }
}
