package com.mathworks.mwswing.plaf;

import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Tells which look and feel is installed, and corrects its defaults for this platform.
 */
public final class PlafUtils
{
    private PlafUtils()
    {
    }

    /** @return <code>true</code> for the Windows look and feel, classic or not */
    public static boolean isWindowsLookAndFeel()
    {
        return hasID("Windows");
    }

    /** @return <code>true</code> for the Metal look and feel itself, not for its subclasses such as Plastic */
    public static boolean isMetalLookAndFeel()
    {
        return hasID("Metal");
    }

    /** @return <code>true</code> for the JGoodies Plastic look and feels */
    public static boolean isPlasticLookAndFeel()
    {
        return UIManager.getLookAndFeel() instanceof PlasticLookAndFeel;
    }

    /**
     * Corrects defaults of the installed look and feel: the Windows look and feel gives text areas
     * a fixed-width font, unlike the other text components.
     */
    public static void correctPlatformLookAndFeel()
    {
        if (isWindowsLookAndFeel()) {
            UIManager.put("TextArea.font", UIManager.getFont("TextField.font"));
        }
    }

    private static boolean hasID(String id)
    {
        LookAndFeel laf = UIManager.getLookAndFeel();
        return laf != null && id.equals(laf.getID());
    }
}
