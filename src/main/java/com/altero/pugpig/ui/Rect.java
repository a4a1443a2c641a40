/*
 * Holds four float fields fixed at construction; PPViewUtils reads one as a view frame, meaning
 * origin plus width and height, in pixels.
 */
package com.altero.pugpig.ui;

/**
 * A rectangle: origin and size.
 */
public class Rect
{
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Rect(float x, float y, float width, float height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
