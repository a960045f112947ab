package com.mathworks.mwswing.plaf;

import com.mathworks.mwswing.MJComboBox;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Metal combo box UI whose popup may be wider than the combo box (see
 * {@link MJComboBox#setConstrainPopupWidth}).
 */
public class MMetalComboBoxUI extends MetalComboBoxUI
{
    @Override
    protected ComboPopup createPopup()
    {
        return new WidePopup(comboBox);
    }

    /**
     * A popup as wide as its widest item, or as the combo box if that is wider. An MJComboBox whose
     * popup width is constrained keeps the width of the combo box.
     */
    static class WidePopup extends BasicComboPopup
    {
        WidePopup(JComboBox combo)
        {
            super(combo);
        }

        @Override
        protected Rectangle computePopupBounds(int px, int py, int pw, int ph)
        {
            if (!(comboBox instanceof MJComboBox) || !((MJComboBox) comboBox).isPopupWidthConstrained()) {
                int width = list.getPreferredSize().width;
                if (comboBox.getItemCount() > comboBox.getMaximumRowCount()) {
                    width += scroller.getVerticalScrollBar().getPreferredSize().width;
                }
                Insets insets = scroller.getInsets();
                pw = Math.max(pw, width + insets.left + insets.right);
            }
            return super.computePopupBounds(px, py, pw, ph);
        }
    }
}
