package com.mathworks.mwswing.desk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Utilities of the desktop.
 */
public final class DTUtilities {

    /** The longest title constrainTitle lets through */
    static final int MAX_TITLE_LENGTH = 40;

    private DTUtilities() {
    }

    /**
     * Returns an icon that stays visible on the look and feel's control colour: the icon itself
     * on a light colour, a copy with inverted colours on a dark one. Returns null for null.
     */
    public static Icon createContrastingIcon(Icon icon) {
        Color control = UIManager.getColor("control");
        if (icon == null || control == null ||
            Color.RGBtoHSB(control.getRed(), control.getGreen(), control.getBlue(), null)[2] >= 0.5f) {
            return icon;
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                                                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int argb = image.getRGB(x, y);
                image.setRGB(x, y, (argb & 0xff000000) | (~argb & 0x00ffffff));
            }
        }
        return new ImageIcon(image);
    }

    /** Returns the temporary directory, ending with a file separator. */
    public static String getTempDirectory() {
        String dir = System.getProperty("java.io.tmpdir");
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /**
     * Shortens a title longer than MAX_TITLE_LENGTH by replacing part of it with "...", keeping
     * its start and its longer end (a file name, say).
     */
    public static String constrainTitle(String title) {
        if (title == null || title.length() <= MAX_TITLE_LENGTH) {
            return title;
        }
        int head = (MAX_TITLE_LENGTH - 3) / 3;
        return title.substring(0, head) + "..." + title.substring(title.length() - (MAX_TITLE_LENGTH - 3 - head));
    }
}
