package com.altero.pugpig.ui;

/**
 * How a page's panes are laid out.
 */
public enum PPPaneModel
{
    /**
     * The constant names are what name() returns and valueOf() accepts.
     */
    Horizontal,
    Vertical,
    Scrolling
}
