package com.mathworks.mwswing;

import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.ToolTipManager;

/**
 * A <code>JTextField</code> that can show its whole text as a tooltip when the text does not fit.
 */
public class MJTextField extends JTextField
{
    private boolean fTipWhenTruncated;

    public MJTextField(String text, int columns)
    {
        super(text, columns);
    }

    /**
     * Sets whether the text is shown as a tooltip while it is wider than the field. Off by default.
     */
    public void setTipWhenTruncatedEnabled(boolean enabled)
    {
        fTipWhenTruncated = enabled;
        if (enabled) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else if (getToolTipText() == null) {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    public boolean isTipWhenTruncatedEnabled()
    {
        return fTipWhenTruncated;
    }

    /** An explicit tooltip wins; otherwise the text is the tip while it is truncated. */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        String tip = super.getToolTipText(event);
        if (tip == null && fTipWhenTruncated) {
            Insets insets = getInsets();
            String text = getText();
            if (getFontMetrics(getFont()).stringWidth(text) > getWidth() - insets.left - insets.right) {
                tip = text;
            }
        }
        return tip;
    }
}
