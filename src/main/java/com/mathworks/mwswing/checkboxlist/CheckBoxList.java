package com.mathworks.mwswing.checkboxlist;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list with a check box on each row, drawn by a {@link CheckBoxListCellRenderer}. A click on the
 * check box, or the space bar on the selected rows, toggles the check; rows that a
 * {@link DefaultListCheckModel} reports over its limit cannot be checked.
 */
public class CheckBoxList extends JList
{
    private final ListCheckModel fCheckModel;

    public CheckBoxList(ListModel dataModel)
    {
        this(dataModel, new DefaultListCheckModel());
    }

    public CheckBoxList(ListModel dataModel, ListCheckModel checkModel)
    {
        super(dataModel);
        fCheckModel = checkModel;
        fCheckModel.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                repaint();
            }
        });
        setCellRenderer(new CheckBoxListCellRenderer());
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int index = locationToIndex(e.getPoint());
                Rectangle cell = index < 0 ? null : getCellBounds(index, index);
                if (cell != null && cell.contains(e.getPoint()) && e.getX() - cell.x < getCheckBoxWidth(index)) {
                    toggle(index);
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleCheck");
        getActionMap().put("toggleCheck", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                for (int index : getSelectedIndices()) {
                    toggle(index);
                }
            }
        });
    }

    public ListCheckModel getCheckModel()
    {
        return fCheckModel;
    }

    public boolean isIndexChecked(int index)
    {
        return fCheckModel.isIndexChecked(index);
    }

    /** A {@link DefaultListCheckModel} itself ignores a check over its limit. */
    private void toggle(int index)
    {
        fCheckModel.setIndexChecked(index, !fCheckModel.isIndexChecked(index));
    }

    /** The width from the left of a row to the end of its check box. */
    private int getCheckBoxWidth(int index)
    {
        Component renderer = getCellRenderer().getListCellRendererComponent(this, getModel().getElementAt(index), index, false, false);
        Icon icon = UIManager.getIcon("CheckBox.icon");
        int width = icon == null ? 16 : icon.getIconWidth();
        return renderer instanceof AbstractButton ? ((AbstractButton) renderer).getInsets().left + width : width;
    }
}
