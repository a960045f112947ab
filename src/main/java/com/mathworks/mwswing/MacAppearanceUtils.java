package com.mathworks.mwswing;

import javax.swing.JToggleButton;

import com.mathworks.util.PlatformInfo;

/**
 * Settings that give components the look of native Macintosh controls.
 */
public final class MacAppearanceUtils
{
    private MacAppearanceUtils()
    {
    }

    /**
     * On the Macintosh, makes the tool bar toggles look like one segmented control (first,
     * middle and last segments, in array order). Elsewhere it does nothing.
     */
    public static void createMacToolBarButtonGroup(JToggleButton[] buttons)
    {
        if (!PlatformInfo.isMacintosh()) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            String position = (buttons.length == 1) ? "only"
                    : (i == 0) ? "first" : (i == buttons.length - 1) ? "last" : "middle";
            buttons[i].putClientProperty("JButton.buttonType", "segmentedTextured");
            buttons[i].putClientProperty("JButton.segmentPosition", position);
        }
    }
}
