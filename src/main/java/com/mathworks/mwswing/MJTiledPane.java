package com.mathworks.mwswing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

/**
 * Lays components out in a grid of tiles, one component per tile. Columns and rows have relative
 * sizes that the user can change by dragging the gaps between them, and a tile can span several
 * columns and rows (merged tiles). Tiles are numbered in row-major order of their top-left cells.
 */
public class MJTiledPane extends JComponent
{
    /**
     * Told of changes to the grid: its size, and tiles merged or split by span changes.
     */
    public interface GridListener
    {
        void gridSizeChanged(MJTiledPane tiledPane, Dimension oldSize, Dimension newSize);

        void tilesMerged(MJTiledPane tiledPane, int tile1, int tile2);

        void tileSplit(MJTiledPane tiledPane, int sourceTile, int newTile);
    }

    private static final int GAP = 4;

    private int fColumns;
    private int fRows;
    private float[] fColumnWidths;
    private float[] fRowHeights;
    /** Spans per cell (row * columns + column); 0 for cells covered by another tile. */
    private int[] fColumnSpans;
    private int[] fRowSpans;
    /** Tile components by tile index; null for an empty tile. */
    private Component[] fTiles;
    private int fSelectedTile = -1;
    private final List<GridListener> fGridListeners = new ArrayList<GridListener>();

    public MJTiledPane(Dimension gridSize)
    {
        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        initGrid(gridSize.width, gridSize.height);
        fTiles = new Component[getTileCount()];
        GapDragger dragger = new GapDragger();
        addMouseListener(dragger);
        addMouseMotionListener(dragger);
    }

    private void initGrid(int columns, int rows)
    {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("Invalid grid size " + columns + "x" + rows);
        }
        fColumns = columns;
        fRows = rows;
        fColumnWidths = new float[columns];
        Arrays.fill(fColumnWidths, 1f / columns);
        fRowHeights = new float[rows];
        Arrays.fill(fRowHeights, 1f / rows);
        fColumnSpans = new int[columns * rows];
        Arrays.fill(fColumnSpans, 1);
        fRowSpans = new int[columns * rows];
        Arrays.fill(fRowSpans, 1);
    }

    public void addGridListener(GridListener listener)
    {
        fGridListeners.add(listener);
    }

    /**
     * @return the grid size: width is the number of columns, height the number of rows
     */
    public Dimension getGridSize()
    {
        return new Dimension(fColumns, fRows);
    }

    /**
     * Resets sizes and spans. Components keep their tile numbers; those beyond the new tile count
     * are removed.
     */
    public void setGridSize(Dimension size)
    {
        Dimension oldSize = getGridSize();
        if (oldSize.equals(size) && fTiles.length == size.width * size.height) {
            return;
        }
        int oldCount = fTiles.length;
        initGrid(size.width, size.height);
        Component[] old = fTiles;
        fTiles = new Component[getTileCount()];
        int[] map = new int[oldCount];
        for (int i = 0; i < oldCount; i++) {
            map[i] = i < fTiles.length ? i : -1;
            if (i < fTiles.length) {
                fTiles[i] = old[i];
            } else if (old[i] != null) {
                super.remove(old[i]);
            }
        }
        if (fSelectedTile >= fTiles.length) {
            fSelectedTile = -1;
        }
        tilesRenumbered(map);
        revalidate();
        repaint();
        for (GridListener l : new ArrayList<GridListener>(fGridListeners)) {
            l.gridSizeChanged(this, oldSize, size);
        }
    }

    public int getTileCount()
    {
        int count = 0;
        for (int span : fColumnSpans) {
            if (span > 0) {
                count++;
            }
        }
        return count;
    }

    /** Relative column widths; they are scaled to sum to 1. */
    public void setColumnWidths(float[] widths)
    {
        fColumnWidths = normalize(widths, fColumns);
        revalidate();
        repaint();
    }

    public void setRowHeights(float[] heights)
    {
        fRowHeights = normalize(heights, fRows);
        revalidate();
        repaint();
    }

    public float[] getColumnWidths()
    {
        return fColumnWidths.clone();
    }

    public float[] getRowHeights()
    {
        return fRowHeights.clone();
    }

    private static float[] normalize(float[] sizes, int count)
    {
        if (sizes.length != count) {
            throw new IllegalArgumentException("Expected " + count + " sizes, got " + sizes.length);
        }
        float sum = 0;
        for (float s : sizes) {
            if (s < 0) {
                throw new IllegalArgumentException("Negative size " + s);
            }
            sum += s;
        }
        float[] result = new float[count];
        for (int i = 0; i < count; i++) {
            result[i] = sum > 0 ? sizes[i] / sum : 1f / count;
        }
        return result;
    }

    /** Makes the tile whose top-left cell is (row, column) span the given number of columns. */
    public void setColumnSpan(int row, int column, int span)
    {
        int cell = anchorCell(row, column);
        setSpans(cell, span, fRowSpans[cell]);
    }

    /** Makes the tile whose top-left cell is (row, column) span the given number of rows. */
    public void setRowSpan(int row, int column, int span)
    {
        int cell = anchorCell(row, column);
        setSpans(cell, fColumnSpans[cell], span);
    }

    public int getColumnSpan(int row, int column)
    {
        return fColumnSpans[anchorCell(row, column)];
    }

    public int getRowSpan(int row, int column)
    {
        return fRowSpans[anchorCell(row, column)];
    }

    private int anchorCell(int row, int column)
    {
        if (row < 0 || row >= fRows || column < 0 || column >= fColumns
                || fColumnSpans[row * fColumns + column] == 0) {
            throw new IllegalArgumentException("No tile starts at row " + row + ", column " + column);
        }
        return row * fColumns + column;
    }

    /**
     * Sets the spans of a tile. Tiles that the new area overlaps are split back into single cells
     * and those under it are merged into it; their components are removed.
     */
    private void setSpans(int cell, int columnSpan, int rowSpan)
    {
        int row = cell / fColumns;
        int column = cell % fColumns;
        columnSpan = Math.max(1, Math.min(columnSpan, fColumns - column));
        rowSpan = Math.max(1, Math.min(rowSpan, fRows - row));
        int[] oldCells = tileCells();
        Component[] byCell = new Component[fColumnSpans.length];
        for (int t = 0; t < oldCells.length; t++) {
            byCell[oldCells[t]] = fTiles[t];
        }
        release(cell);
        for (int r = row; r < row + rowSpan; r++) {
            for (int c = column; c < column + columnSpan; c++) {
                int owner = ownerOf(r * fColumns + c);
                if (owner != cell) {
                    release(owner);
                }
                fColumnSpans[r * fColumns + c] = 0;
                fRowSpans[r * fColumns + c] = 0;
            }
        }
        fColumnSpans[cell] = columnSpan;
        fRowSpans[cell] = rowSpan;

        int[] newCells = tileCells();
        int selectedCell = fSelectedTile >= 0 ? oldCells[fSelectedTile] : -1;
        fSelectedTile = -1;
        fTiles = new Component[newCells.length];
        int[] map = new int[oldCells.length];
        for (int t = 0; t < oldCells.length; t++) {
            map[t] = Arrays.binarySearch(newCells, oldCells[t]);
            if (map[t] < 0) {
                map[t] = -1;
                if (byCell[oldCells[t]] != null) {
                    super.remove(byCell[oldCells[t]]);
                }
            }
        }
        for (int t = 0; t < newCells.length; t++) {
            fTiles[t] = byCell[newCells[t]];
            if (newCells[t] == selectedCell) {
                fSelectedTile = t;
            }
        }
        tilesRenumbered(map);
        revalidate();
        repaint();
        int tile = Arrays.binarySearch(newCells, cell);
        for (GridListener l : new ArrayList<GridListener>(fGridListeners)) {
            for (int t = 0; t < map.length; t++) {
                if (map[t] == -1) {
                    l.tilesMerged(this, tile, t);
                }
            }
            for (int t = 0; t < newCells.length; t++) {
                if (Arrays.binarySearch(oldCells, newCells[t]) < 0) {
                    l.tileSplit(this, tile, t);
                }
            }
        }
    }

    /** Splits a tile back into single-cell tiles. */
    private void release(int cell)
    {
        int row = cell / fColumns;
        int column = cell % fColumns;
        int rows = fRowSpans[cell];
        int columns = fColumnSpans[cell];
        for (int r = row; r < row + rows; r++) {
            for (int c = column; c < column + columns; c++) {
                fColumnSpans[r * fColumns + c] = 1;
                fRowSpans[r * fColumns + c] = 1;
            }
        }
    }

    private int ownerOf(int cell)
    {
        int row = cell / fColumns;
        int column = cell % fColumns;
        for (int a = 0; a < fColumnSpans.length; a++) {
            int ar = a / fColumns;
            int ac = a % fColumns;
            if (fColumnSpans[a] > 0 && row >= ar && row < ar + fRowSpans[a]
                    && column >= ac && column < ac + fColumnSpans[a]) {
                return a;
            }
        }
        return cell;
    }

    /** @return the top-left cell of each tile, in tile order */
    private int[] tileCells()
    {
        int[] cells = new int[getTileCount()];
        int t = 0;
        for (int cell = 0; cell < fColumnSpans.length; cell++) {
            if (fColumnSpans[cell] > 0) {
                cells[t++] = cell;
            }
        }
        return cells;
    }

    /**
     * Called after tiles were renumbered; map gives the new number of each old tile, or -1 for a
     * tile that no longer exists.
     */
    protected void tilesRenumbered(int[] map)
    {
    }

    public int getSelectedTile()
    {
        return fSelectedTile;
    }

    /** @param tile the tile to select, or -1 for none */
    public void setSelectedTile(int tile)
    {
        if (tile < -1 || tile >= fTiles.length) {
            throw new IllegalArgumentException("Invalid tile " + tile);
        }
        if (tile != fSelectedTile) {
            int old = fSelectedTile;
            fSelectedTile = tile;
            firePropertyChange("selectedTile", old, tile);
            repaint();
        }
    }

    public Component getComponentInTile(int tile)
    {
        return tile >= 0 && tile < fTiles.length ? fTiles[tile] : null;
    }

    /** Puts a component in a tile, removing the one that was there; null empties the tile. */
    public void setComponentInTile(int tile, Component component)
    {
        if (fTiles[tile] == component) {
            return;
        }
        if (component != null && component.getParent() == this) {
            remove(component);
        }
        if (fTiles[tile] != null) {
            remove(fTiles[tile]);
        }
        fTiles[tile] = component;
        if (component != null) {
            super.addImpl(component, null, -1);
        }
        revalidate();
        repaint();
    }

    /** @return the tile holding the component, or -1 */
    public int getTileOf(Component component)
    {
        for (int t = 0; t < fTiles.length; t++) {
            if (fTiles[t] == component && component != null) {
                return t;
            }
        }
        return -1;
    }

    /** @return the tile at a point of this pane, or -1 for a gap */
    public int getTileAt(int x, int y)
    {
        for (int t = 0; t < fTiles.length; t++) {
            if (getTileBounds(t).contains(x, y)) {
                return t;
            }
        }
        return -1;
    }

    @Override
    public void remove(int index)
    {
        int tile = getTileOf(getComponent(index));
        if (tile != -1) {
            fTiles[tile] = null;
        }
        super.remove(index);
    }

    @Override
    public void removeAll()
    {
        Arrays.fill(fTiles, null);
        super.removeAll();
    }

    public Rectangle getTileBounds(int tile)
    {
        int cell = tileCells()[tile];
        int row = cell / fColumns;
        int column = cell % fColumns;
        int[] xs = edges(fColumnWidths, getWidth(), getInsets().left, getInsets().right);
        int[] ys = edges(fRowHeights, getHeight(), getInsets().top, getInsets().bottom);
        int x = xs[2 * column];
        int y = ys[2 * row];
        return new Rectangle(x, y, xs[2 * (column + fColumnSpans[cell]) - 1] - x,
                             ys[2 * (row + fRowSpans[cell]) - 1] - y);
    }

    /** @return start and end pixel of each column or row, gaps excluded */
    private static int[] edges(float[] sizes, int total, int lead, int trail)
    {
        int available = Math.max(0, total - lead - trail - GAP * (sizes.length - 1));
        int[] result = new int[2 * sizes.length];
        float sum = 0;
        int pos = lead;
        for (int i = 0; i < sizes.length; i++) {
            sum += sizes[i];
            int end = i == sizes.length - 1 ? lead + available + GAP * i : lead + Math.round(sum * available) + GAP * i;
            result[2 * i] = pos;
            result[2 * i + 1] = end;
            pos = end + GAP;
        }
        return result;
    }

    @Override
    public void doLayout()
    {
        for (int t = 0; t < fTiles.length; t++) {
            if (fTiles[t] != null) {
                fTiles[t].setBounds(getTileBounds(t));
            }
        }
    }

    @Override
    public Dimension getMinimumSize()
    {
        Insets insets = getInsets();
        return new Dimension(insets.left + insets.right + GAP * fColumns, insets.top + insets.bottom + GAP * fRows);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        g.setColor(UIManager.getColor("control"));
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int t = 0; t < fTiles.length; t++) {
            Rectangle r = getTileBounds(t);
            if (fTiles[t] == null) {
                g.setColor(UIManager.getColor("controlShadow"));
                g.fillRect(r.x, r.y, r.width, r.height);
            }
            if (t == fSelectedTile) {
                Color c = UIManager.getColor("textHighlight");
                g.setColor(c == null ? Color.BLUE : c);
                g.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 3);
            }
        }
    }

    /**
     * Selects empty tiles on a press, and resizes columns and rows when a gap is dragged.
     */
    private class GapDragger extends MouseInputAdapter
    {
        private int iColumnGap = -1;
        private int iRowGap = -1;

        /** @return the index of the column or row before the gap at pos, or -1 */
        private int gapAt(float[] sizes, int pos, int total, int lead, int trail)
        {
            int[] edges = edges(sizes, total, lead, trail);
            for (int i = 0; i < sizes.length - 1; i++) {
                if (pos >= edges[2 * i + 1] && pos < edges[2 * i + 2]) {
                    return i;
                }
            }
            return -1;
        }

        public void mouseMoved(MouseEvent e)
        {
            Insets in = getInsets();
            if (gapAt(fColumnWidths, e.getX(), getWidth(), in.left, in.right) != -1) {
                setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            } else if (gapAt(fRowHeights, e.getY(), getHeight(), in.top, in.bottom) != -1) {
                setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            } else {
                setCursor(null);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            Insets in = getInsets();
            iColumnGap = gapAt(fColumnWidths, e.getX(), getWidth(), in.left, in.right);
            iRowGap = gapAt(fRowHeights, e.getY(), getHeight(), in.top, in.bottom);
            int tile = getTileAt(e.getX(), e.getY());
            if (tile != -1 && fTiles[tile] == null) {
                setSelectedTile(tile);
                requestFocus();
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            Insets in = getInsets();
            if (iColumnGap != -1) {
                drag(fColumnWidths, iColumnGap, e.getX(), getWidth(), in.left, in.right);
            } else if (iRowGap != -1) {
                drag(fRowHeights, iRowGap, e.getY(), getHeight(), in.top, in.bottom);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            iColumnGap = -1;
            iRowGap = -1;
        }

        /** Moves the gap after index i to pos, trading size between its two neighbours. */
        private void drag(float[] sizes, int i, int pos, int total, int lead, int trail)
        {
            int[] edges = edges(sizes, total, lead, trail);
            int start = edges[2 * i];
            int end = edges[2 * i + 3];
            int span = end - start - GAP;
            if (span <= 0) {
                return;
            }
            float pair = sizes[i] + sizes[i + 1];
            float first = Math.max(0, Math.min(span, pos - start)) / (float) span;
            sizes[i] = pair * first;
            sizes[i + 1] = pair - sizes[i];
            revalidate();
            repaint();
        }
    }
}
