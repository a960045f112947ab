/*
 * Renders every list row with this one check box, which is reconfigured on each call from the
 * CheckBoxList: the row's text, whether its index is checked, whether the check model allows it,
 * and a border chosen from the focus state. Row height is fixed from the font so all rows match.
 */
package com.mathworks.mwswing.checkboxlist;

import com.mathworks.mwswing.MJCheckBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A cell renderer displaying a check box in list items.  Can be used in conjunction with
 * any ListCheckModel.
 */
public class CheckBoxListCellRenderer extends MJCheckBox implements ListCellRenderer {
	private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

	public CheckBoxListCellRenderer() {
		setOpaque(true);
		setBorder(NO_FOCUS_BORDER);
		setBorderPainted(true);
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		// The list must be a CheckBoxList or this cast throws; value must be non-null because its
		// toString() becomes the label.
		CheckBoxList	cbList = (CheckBoxList) list;
		setBackground(list.getBackground());
		setForeground(list.getForeground());

		setText(value.toString());
		setSelected(cbList.isIndexChecked(index));

		ListCheckModel	model = cbList.getCheckModel();
		// Only a DefaultListCheckModel that reports exceedsLimit for this index disables the row;
		// any other model leaves it enabled.
		setEnabled(!(model instanceof DefaultListCheckModel) || !((DefaultListCheckModel)model).exceedsLimit(index));

		Border l_border = null;
		// Selection affects only the border lookup, not the colors; a focused row falls back to
		// List.focusCellHighlightBorder when the look and feel has no selected-focus border.
		if (cellHasFocus) {
			if (isSelected) {
				l_border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
			}
			if (l_border == null) {
				l_border = UIManager.getBorder("List.focusCellHighlightBorder");
			}
		}
		else {
			l_border = NO_FOCUS_BORDER;
		}
		setBorder(l_border);

		return this;
	}

	/**
	 * Overridden to ensure all cells are the same size.
	 *
	 * @return the preferred size our ListCellRenderer component
	 */
	public Dimension getPreferredSize() {
		final Dimension preferredSize = super.getPreferredSize();
		final FontMetrics fontMetrics = getFontMetrics(getFont());
		// Height ignores the superclass value: with ascent 12 and descent 3, every row is 19
		// pixels tall.
		preferredSize.height = fontMetrics.getAscent() + fontMetrics.getDescent() + 4;
		return preferredSize;
	}
}
