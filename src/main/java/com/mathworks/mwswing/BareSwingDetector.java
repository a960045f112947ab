package com.mathworks.mwswing;

import com.mathworks.util.Log;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;

import javax.swing.plaf.UIResource;

/**
 * Reports components of bare Swing classes that have an MJ counterpart in this package (a JButton
 * where an MJButton exists) when they are added to a container, to help find components built with
 * the wrong class. Active only when the system property "mathworks.WarnIfBareSwing" is "true". MJ
 * classes that build such components on purpose enclose that code in exempt() and reinstate().
 */
public final class BareSwingDetector
{
    private static final String MJ_PREFIX = BareSwingDetector.class.getPackage().getName() + ".MJ";
    private static boolean sInstalled = false;
    private static int sExemptCount = 0;

    private BareSwingDetector()
    {
    }

    public static synchronized void init()
    {
        if (sInstalled || !"true".equals(System.getProperty("mathworks.WarnIfBareSwing"))) {
            return;
        }
        sInstalled = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
        {
            public void eventDispatched(AWTEvent event)
            {
                if (event.getID() == ContainerEvent.COMPONENT_ADDED && !isExempt()) {
                    Component child = ((ContainerEvent) event).getChild();
                    if (hasMJCounterpart(child)) {
                        Log.printLn("Bare Swing component used where an MJ class exists: " + child.getClass().getName());
                    }
                }
            }
        }, AWTEvent.CONTAINER_EVENT_MASK);
    }

    /** Suspends the checks until the matching {@link #reinstate()}; calls may nest. */
    public static synchronized void exempt()
    {
        sExemptCount++;
    }

    public static synchronized void reinstate()
    {
        if (sExemptCount > 0) {
            sExemptCount--;
        }
    }

    private static synchronized boolean isExempt()
    {
        return sExemptCount > 0;
    }

    private static boolean hasMJCounterpart(Component c)
    {
        String name = c.getClass().getName();
        if (!name.startsWith("javax.swing.J") || name.indexOf('$') >= 0 || c instanceof UIResource) {
            return false;
        }
        try {
            Class.forName(MJ_PREFIX + c.getClass().getSimpleName().substring(1));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
