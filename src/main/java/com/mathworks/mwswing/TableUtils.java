package com.mathworks.mwswing;

import java.awt.FontMetrics;

import javax.swing.JTable;

/**
 * Utility functions for tables.
 */
public final class TableUtils
{
    private TableUtils() {}

    /**
     * Ensures that a table's rows are big enough to not clip the text contained in cells.
     * @param table       the table whose row height will be adjusted.
     * @param minRowSize  minimum row height.
     */
    public static void adjustRowHeight(JTable table, int minRowSize)
    {
        FontMetrics fm = table.getFontMetrics(table.getFont());
        // The row is 2 pixels taller than the font line. For example, a font height of 15 with a
        // minimum of 18 gives 18, and with a minimum of 16 gives 17.
        int height = fm.getHeight() + 2;
        table.setRowHeight(Math.max(height, minRowSize));
    }

    /**
     * Computes the x value where a table column begins. This is, the sum of all the widths for all the columns
     * which appear before it.
     *
     * @return the x value. If column is 0, returns 0.
     */
    public static int getXForColumn(JTable table, int column)
    {
        int width = 0;

        // Column 0 or a negative column gives 0. A column past the model's count makes getColumn
        // throw.
        for (int j = 0; j < column; j++) {
            width += table.getColumnModel().getColumn(j).getWidth();
        }
        return width;
    }

}
