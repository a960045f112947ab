package com.mathworks.mwswing;

/**
 * The status bar at the bottom of a window.
 */
public class MJStatusBar extends MJPanel
{
}
