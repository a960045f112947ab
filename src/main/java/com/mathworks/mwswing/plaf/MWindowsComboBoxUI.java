package com.mathworks.mwswing.plaf;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box UI for the Windows look and feel whose popup may be wider than the combo box (see
 * {@link com.mathworks.mwswing.MJComboBox#setConstrainPopupWidth}).
 */
public class MWindowsComboBoxUI extends BasicComboBoxUI
{
    @Override
    protected ComboPopup createPopup()
    {
        return new MMetalComboBoxUI.WidePopup(comboBox);
    }
}
