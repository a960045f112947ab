package com.mathworks.mwswing.desk;

/**
 * A window in the window model of the operating system: the Window menu lists it by short title
 * under its group name, and choosing it activates it.
 */
public interface DTWindowActivator {
    void activate();

    String getShortTitle();

    String getGroupName();
}
