package com.mathworks.mwswing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table class to use in place of <code>JTable</code>.
 */
public class MJTable extends JTable
{
    public MJTable(TableModel model)
    {
        super(model);
    }
}
