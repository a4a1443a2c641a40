/*
 * Declares no members, so it holds no state and no behaviour.
 */
package com.altero.pugpig.panemanagement;

public class VerticalVariablePanePartitioning
{
}
