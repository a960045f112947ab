/*
 * Arranges toolbar components in rows inside a layered pane, lets the user show, hide and
 * drag-reorder them, and places optional fixed corner components on the first row. The ordered
 * list fToolBars is the single model: toolbar entries interleaved with the shared sRowBreakData
 * sentinel. updateBorders, getPreferredSize, doLayout, the drag handler and the state classes all
 * walk that list in order and treat each sentinel as the end of a row. Mutators change the list
 * first, then call updateBorders, revalidate and repaint, so grips, separators and bounds are
 * recomputed from it. Visibility changes made through setToolBarVisible notify listeners with a
 * snapshot, and ContainerState and BarState turn the list into XML and back for restoreState.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJCheckBoxMenuItem;
import com.mathworks.mwswing.MJLayeredPane;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.DataFormatException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
   Container for arranging toolbars in rows.
**/
public class DTToolBarContainer extends MJLayeredPane {
    
    //
    // Misc private inner classes
    //
    
    private static class ToolBarData {
        /**
         * The component laid out for this entry; null only on the shared row-break sentinel, which
         * is how BarState recognises a break.
         */
        JComponent  fToolBar;
        /**
         * Stable identifier; null for toolbars added through the two-argument addToolBar, so
         * lookups for those fall back to the label.
         */
        String      fKey;
        String      fLabel;
        /**
         * Created by addToolBar; it mirrors the toolbar's visibility and is removed from
         * fToggleActions together with the entry.
         */
        MJAbstractAction fToggleAction;
        
        /**
         * Used for the row-break sentinel and the reusable lookup probe, whose fields start null.
         */
        ToolBarData() {}
        
        ToolBarData(JComponent toolBar, String key, String label) {
            fToolBar = toolBar;
            fKey = key;
            fLabel = label;
        }
        
        /**
         * Two entries match when their keys are equal, or when both labels exist and are equal
         * after exciseAmpersand. A null key falls through to the label test, and the sentinel,
         * with key and label null, equals no entry. List.indexOf calls the probe's equals, so the
         * probe's key or label drives each search.
         */
        public boolean equals(Object obj) {
            if ( !(obj instanceof ToolBarData) )  return false;
            ToolBarData tbd = (ToolBarData) obj;
            return ( fKey != null && fKey.equals(tbd.fKey) ) ||
                   ( fLabel != null && tbd.fLabel != null &&
                     MJUtilities.exciseAmpersand(fLabel).equals(
                     MJUtilities.exciseAmpersand(tbd.fLabel)) );
        }
    }
    
    //
    // Instance data
    //
    
    /** List of ToolBarData objects, one per toolbar, with sRowBreakData
        acting as a separator between rows.
    **/
    private List<ToolBarData>   fToolBars = new ArrayList<ToolBarData>();
    
    /**
     * One ToggleAction per toolbar in insertion order, backing the read-only view and the
     * per-popup context wrappers.
     */
    private final List<Action>    fToggleActions = new ArrayList<Action>();
    
    /**
     * Reusable search probe: removeToolBar, setToolBarVisible and restoreState overwrite its key
     * and label, then pass it to indexOf.
     */
    private final ToolBarData   fTargetData = new ToolBarData();
    
    /**
     * Created lazily by addListener, so null means no listener was ever added and fireStateChange
     * returns early.
     */
    private List<Listener>      fListeners;
    
    /** Optional fixed toolbar, positioned at top left. **/
    private JComponent          fLeftCorner;
    
    /** Optional fixed toolbar, positioned at top right. **/
    private JComponent          fRightCorner;
    
    /**
     * When false, the context menu leaves out the per-toolbar show/hide check boxes.
     */
    private boolean             fOfferToggles = true;
    
    /**
     * Read by updateBorders to decide grips; without a grip getDraggableToolBar returns null, so
     * no drag can start.
     */
    private boolean             fAllowRearrangement = true;
    
    /**
     * One instance is shared by the container and every descendant of each toolbar to open the
     * context menu.
     */
    private ContextListener     fContextListener = new ContextListener();
    
    /**
     * Attached only to the toolbar components themselves; its iToolBar is non-null during a drag
     * and is read by doLayout and paintComponent.
     */
    private DragHandler         fDragHandler = new DragHandler();
    
    /**
     * Single shared row-break sentinel, compared by identity everywhere; being static, the same
     * instance appears in every container's list.
     */
    private static ToolBarData  sRowBreakData = new ToolBarData();
    
    //
    // Constants
    //
    
    static final String TOOLBARS_TAG = "ToolBars";
    /**
     * Element names and attributes of the XML written by BarState.toXML and read back by the
     * BarState(SimpleElement) constructor.
     */
    private static final String TOOLBAR_TAG = "ToolBar";
    private static final String ROW_BREAK_TAG = "RowBreak";
    
    private static final String KEY_ATTRIBUTE = "Name";
    private static final String LABEL_ATTRIBUTE = "Label";
    private static final String LABEL_RESOURCE_ATTRIBUTE = "LabelResource";
    private static final String SHOWING_ATTRIBUTE = "Showing";
    private static final String WIDTH_ATTRIBUTE = "Width";
	
    /**
     * Showing is read case-insensitively as yes; any other value, or none, means hidden.
     */
    private static final String YES_VALUE = "yes";
    private static final String NO_VALUE = "no";
    
    /**
       Value used in state data to represent a row break boundary.
    **/
    private static final String ROW_BREAK_KEY = ROW_BREAK_TAG;
    
    //
    // Constructor
    //
    
    public DTToolBarContainer() {
        setName("ToolBarContainer");
        // No layout manager: doLayout is overridden to place every child by hand from fToolBars.
        setLayout(null);
        setBorder(DTBorderFactory.createToolBarContainerBorder());
        // The container listens as well, so a popup trigger on empty space between toolbars also
        // opens the context menu.
        addMouseListener(fContextListener);
    }
    
    //
    // Public methods
    //
    
    /**
       Add a toolbar.
       
       @param tb    The JComponent to be used as the toolbar. This will
                    generally be a JToolBar, but any JComponent will do.
                    It need not contain other components at the time it
                    is added to the toolbar container.
       @param key   An identifier string for the toolbar that doesn't
                    change for this application.
       @param label The visible, possibly localized, toolbar name.
    **/
    public void addToolBar(JComponent tb, String key, String label) {
        // This border carries the grip and separator flags that updateBorders toggles later.
        tb.setBorder(DTBorderFactory.createToolBarBorder());
        add(tb);
        // Registers the context listener on tb and all its current descendants, and watches for
        // children added later.
        fContextListener.addTo(tb);
        // Drag events are taken from the toolbar itself, not its children, so getDraggableToolBar
        // can test the event source.
        tb.addMouseListener(fDragHandler);
        tb.addMouseMotionListener(fDragHandler);
        // Toolbar must be preceded by rowbreak unless this is first toolbar or
        // previous item is already a rowbreak.
        if ( fToolBars.isEmpty() ||
             fToolBars.get(fToolBars.size()-1) == sRowBreakData )
        {
            // Pass
        } else {
            fToolBars.add(sRowBreakData);
        }
        ToolBarData toolBarData = new ToolBarData(tb, key, label);
        fToolBars.add(toolBarData);
        // The action is built after the entry so it can read the label and initial visibility; it
        // keeps the entry for later toggles.
        toolBarData.fToggleAction = new ToggleAction(toolBarData);
        fToggleActions.add(toolBarData.fToggleAction);
        // A new toolbar can add a row or end a lone toolbar's gripless state, so borders are
        // recomputed before layout.
        updateBorders();
        revalidate();
        repaint();
    }
    
    /**
       @see #addToolBar(JComponent, String, String)
    **/
    public void addToolBar(Component tb, String displayName) {
        // The cast throws ClassCastException for a non-JComponent; with a null key the toolbar is
        // found only by label and isAnyToolBarCustomizable ignores it.
        addToolBar((JComponent)tb, null, displayName);
    }
    
    /**
       Remove a toolbar.
    **/
    public void removeToolBar(String key, String label) {
        // Matching is by key or label, so either one is enough; the first matching entry is
        // removed.
        fTargetData.fKey = key;
        fTargetData.fLabel = label;
        int ix = fToolBars.indexOf(fTargetData);
        if ( ix != -1 ) {
            // Only the entry is removed; a neighbouring row break stays, which can leave two
            // breaks together or a trailing break. Layout and border code add no height or
            // separator for an empty row, and the drag cleanup drops such breaks the next time a
            // toolbar is moved.
            ToolBarData toolBarData = fToolBars.remove(ix);
            fToggleActions.remove(toolBarData.fToggleAction);
            // Removes the component from this pane, then detaches the context listener from it and
            // its descendants and the drag handler from it.
            remove(toolBarData.fToolBar);
            fContextListener.removeFrom(toolBarData.fToolBar);
            toolBarData.fToolBar.removeMouseListener(fDragHandler);
            toolBarData.fToolBar.removeMouseMotionListener(fDragHandler);
            updateBorders();
            revalidate();
            repaint();
        }
    }
    
    /**
     * Corner components are kept; only list entries, row breaks and toggle actions go.
     */
    public void removeAllToolBars() {
        for ( ToolBarData toolBarData : fToolBars ) {
            // Skips row-break sentinels, whose toolbar is null.
            if ( toolBarData.fToolBar != null ) {
                remove(toolBarData.fToolBar);
                fContextListener.removeFrom(toolBarData.fToolBar);
                toolBarData.fToolBar.removeMouseListener(fDragHandler);
                toolBarData.fToolBar.removeMouseMotionListener(fDragHandler);
            }
        }
        fToolBars.clear();
        fToggleActions.clear();
        revalidate();
        repaint();
    }
    
    /**
       @return The number of toolbars, not including the corner toolbars,
       whether visible or not.
    **/
    public int getToolBarCount() {
        // Counts child components, so hidden toolbars and one being dragged are included, and
        // corners are subtracted because they are children too. Example: three toolbars plus a
        // left corner give four components and a count of three.
        int nComponents = getComponentCount();
        if ( fLeftCorner != null )  nComponents--;
        if ( fRightCorner != null )  nComponents--;
        return nComponents;
    }
    
    /**
       @return The toolbar components, excluding row breaks.
    **/
    List<JComponent> getToolBars() {
        List<JComponent> toolBars = new ArrayList<JComponent>(fToolBars.size());
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData.fToolBar != null )
                toolBars.add(toolBarData.fToolBar);
        }
        return toolBars;
    }
    
    /**
     * Corners are not considered, only list entries.
     */
    boolean isAnyToolBarVisible() {
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData.fToolBar != null && toolBarData.fToolBar.isVisible() )
                return true;
        }
        return false;
    }
    
    /**
     * True when at least one toolbar entry has a non-null key; corners and label-only toolbars do
     * not count.
     */
    boolean isAnyToolBarCustomizable() {
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData.fToolBar != null && toolBarData.fKey != null )
                return true;
        }
        return false;
    }
    
    /**
       Set fixed toolbar in right corner.
       Corner toolbars are not subject to customization.
    **/
    void setRightCorner(JComponent corner) {
        // The old corner is removed from the pane first, and a null argument just clears it.
        // Corners never enter fToolBars, so they get no border, listeners or toggle action, and
        // doLayout places them only on the first row it fills.
        if ( fRightCorner != null )  remove(fRightCorner);
        fRightCorner = corner;
        if ( fRightCorner != null ) add(fRightCorner);
        updateBorders();
        revalidate();
        repaint();
    }
    
    /**
       Set fixed toolbar in left corner.
       Corner toolbars are not subject to customization.
    **/
    void setLeftCorner(JComponent corner) {
        // Same handling as setRightCorner, but the left corner also shifts the first row's
        // toolbars right and is subtracted from drag positions on that row.
        if ( fLeftCorner != null )  remove(fLeftCorner);
        fLeftCorner = corner;
        if ( fLeftCorner != null ) add(fLeftCorner);
        updateBorders();
        revalidate();
        repaint();
    }
    
    /**
     * An unknown key and label are ignored without error.
     */
    public void setToolBarVisible(String key, String label, boolean b) {
        fTargetData.fKey = key;
        fTargetData.fLabel = label;
        int ix = fToolBars.indexOf(fTargetData);
        if ( ix != -1 ) {
            setToolBarVisible( fToolBars.get(ix), b );
        }
    }
    
    /**
     * Updates component and check-box state together so menu and layout agree, then notifies
     * listeners with a fresh snapshot before recomputing borders.
     */
    private void setToolBarVisible( ToolBarData toolBarData, boolean b ) {
        toolBarData.fToolBar.setVisible(b);
        if ( toolBarData.fToggleAction != null ) {
            toolBarData.fToggleAction.setSelected(b);
        }
        fireStateChange();
        updateBorders();
        revalidate();
        repaint();
    }
    
    /**
       Set offerToggles.
    **/
    void setOfferToggles(boolean value) {
        // Read each time a context menu is built, so a change applies to the next popup.
        fOfferToggles = value;
    }
    
    boolean offerToggles() {
        return fOfferToggles;
    }
    
    void setAllowRearrangement(boolean b) {
        // Takes effect at the next updateBorders, which sets or clears grips; refreshAll applies
        // it at once.
        fAllowRearrangement = b;
    }
    
    boolean allowRearrangement() {
        return fAllowRearrangement;
    }
    
    void refreshAll() {
        updateBorders();
        revalidate();
        repaint();
    }
    
    public void addListener(Listener listener) {
        // Duplicates are allowed, and each registration is notified.
        if ( fListeners == null ) fListeners = new ArrayList<Listener>();
        fListeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        // Removes one registration; the list is kept even when it becomes empty.
        if ( fListeners != null ) fListeners.remove(listener);
    }
    
    //
    // Private methods
    //
    
    private void updateBorders() {
        // Walks rows in list order: a visible toolbar gets a separator when it is not on the first
        // row holding a visible toolbar, and a grip when rearrangement is allowed. Hidden toolbars
        // are skipped and keep their previous flags.
        int count = 0;  // number of visible toolbars
        int row = 0;    // row of current visible toolbar
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData == sRowBreakData ) {
                // A break closes a row only after some visible toolbar was seen, so leading breaks
                // and leading rows of hidden toolbars do not push visible toolbars off row 0.
                // Example: [hidden A, break, B] leaves B on row 0 with no separator.
                if ( count > 0 )  row++;
            } else if ( toolBarData.fToolBar.isVisible() ) {
                count++;
                DTBorderFactory.BasicToolBarBorder.setWantSeparator( toolBarData.fToolBar, row > 0 );
                // Grip is shown only if rearrangement is allowed.
                DTBorderFactory.BasicToolBarBorder.setWantGrip( toolBarData.fToolBar, allowRearrangement() );
            }
        }
        // If there's one toolbar showing, it looks better without a grip.
        if ( count == 1 ) {
            // Clears the grip on the single visible toolbar; this also makes getDraggableToolBar
            // reject it, so a lone toolbar cannot be dragged.
            for ( ToolBarData toolBarData : fToolBars ) {
                if ( toolBarData.fToolBar != null && toolBarData.fToolBar.isVisible() ) {
                    DTBorderFactory.BasicToolBarBorder.setWantGrip( toolBarData.fToolBar, false );
                    break;
                }
            }
        }
    }
    
    public Dimension getPreferredSize() {
        // Only the height is computed; the width stays 0 and is left to the parent's layout.
        Dimension dim = new Dimension();
        int count = 0;  // number of visible toolbars
        // The first row starts at the taller visible corner's height, so the corners set its
        // minimum height.
        int height = getPreferredCornerHeight();
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData == sRowBreakData ) {
                if ( count > 0 ) {
                    // Example: [A 24 high, break, hidden B, break, C 28 high] with corners 20 high
                    // gives 24 for the first row, 0 for the hidden row and 28 for the last, so 52
                    // plus the top and bottom insets.
                    dim.height += height;
                    height = 0;
                }
            } else if ( toolBarData.fToolBar.isVisible() ) {
                count++;
                int tbHeight = toolBarData.fToolBar.getPreferredSize().height;
                if ( tbHeight > height ) {
                    height = tbHeight;
                }
            }
        }
        if ( count > 0 ) {
            dim.height += height;
        }
        Insets insets = getInsets();
        dim.height += insets.top + insets.bottom;
        return dim;
    }
    
    private int getPreferredCornerHeight() {
        // Initial value of 0 causes correct results if fRightCorner==null
        // and fLeftCorner.isVisible()==false.
        int height = 0;
        if ( fLeftCorner != null && fLeftCorner.isVisible() )
            height = fLeftCorner.getPreferredSize().height;
        if ( fRightCorner != null && fRightCorner.isVisible() ) {
            int cornerHeight = fRightCorner.getPreferredSize().height;
            if ( cornerHeight > height )  height = cornerHeight;
        }
        return height;
    }
    
    /**
     * Lays out one row per stretch of fToolBars between breaks: it gathers the visible toolbars'
     * preferred sizes into work buffers, places the corners on the first filled row, stretches or
     * shrinks widths to fit, then sets bounds and moves y down by the row height.
     */
    public void doLayout() {
        final Insets insets = getInsets();
        final int maxWidth = getWidth() - insets.left - insets.right;
        int row = 0;        // row index
        int n = 0;          // components in this row
        // Only the first row starts from the corner height; later rows start at 0 after the reset
        // below.
        int rowHeight = getPreferredCornerHeight();
        int rowWidth = 0;
        int y = insets.top; // top boundary for next row
        // Buffers are sized to the whole list, enough for any row, and reused row after row
        // through n.
        JComponent[] tbs = new JComponent[fToolBars.size()];     // work buffer
        Dimension[] dims = new Dimension[fToolBars.size()];     // work buffer
        for ( int i=0; i<fToolBars.size(); i++ ) {
            ToolBarData toolBarData = fToolBars.get(i);
            if ( toolBarData != sRowBreakData && toolBarData.fToolBar.isVisible() ) {
                Dimension dim = toolBarData.fToolBar.getPreferredSize();
                tbs[n] = toolBarData.fToolBar;
                dims[n] = dim;
                n++;
                rowWidth += dim.width;
                if ( dim.height > rowHeight )  rowHeight = dim.height;
            }
            // A row is filled at a break or at the last entry, so a final row without a trailing
            // break is still laid out.
            if ( toolBarData == sRowBreakData || i == fToolBars.size()-1 )
            {
                // fill in row
                if ( n > 0 ) {
                    // Rows with no visible toolbar are skipped without advancing y or row, so
                    // corners land on the first row that has a visible toolbar; with no visible
                    // toolbar at all, the corners are not positioned here.
                    int x = insets.left;
                    int availableWidth = maxWidth;
                    if ( row == 0 &&
                         (fLeftCorner != null || fRightCorner != null) )
                    {
                        int leftCornerWidth = 0;
                        if ( fLeftCorner != null )
                            leftCornerWidth = fLeftCorner.getPreferredSize().width;
                        int rightCornerWidth = 0;
                        if ( fRightCorner != null )
                            rightCornerWidth = fRightCorner.getPreferredSize().width;
                        // If some components don't fit, shrink corners to
                        // minimums and hope for the best.
                        if ( rowWidth + leftCornerWidth + rightCornerWidth > maxWidth &&
                             fLeftCorner != null )
                        {
                            // Corners fall back to their minimum widths one at a time, left first,
                            // and only while toolbars plus corners still exceed maxWidth.
                            leftCornerWidth = fLeftCorner.getMinimumSize().width;
                        }
                        if ( rowWidth + leftCornerWidth + rightCornerWidth > maxWidth &&
                             fRightCorner != null )
                        {
                            rightCornerWidth = fRightCorner.getMinimumSize().width;
                        }
                        availableWidth -= leftCornerWidth + rightCornerWidth;
                        if ( fLeftCorner != null ) {
                            // Corners take the row's full height, which already includes their own
                            // preferred heights.
                            fLeftCorner.setBounds( x, y, leftCornerWidth, rowHeight );
                            x += leftCornerWidth;
                        }
                        if ( fRightCorner != null ) {
                            // The right corner is pinned to the right inset edge whatever width
                            // the toolbars end up with.
                            fRightCorner.setBounds(
                                getWidth() - insets.right - rightCornerWidth, y,
                                rightCornerWidth, rowHeight );
                        }
                    }
                    // Give remaining row space to the last toolbar.
                    // If it doesn't fit, adjust each component width until it does.
                    if ( availableWidth > rowWidth ) {
                        // Example: available 500 with toolbars of 200 and 150 gives the last one
                        // 150 more, so the widths become 200 and 300.
                        dims[n-1].width += availableWidth - rowWidth;
                    } else {
                        // Shrinks from the last toolbar backwards, each no lower than its minimum
                        // width, and stops once the row fits. Example: available 300, widths 200
                        // and 150 with minimums 50 and 120: the second shrinks to 120, leaving an
                        // excess of 20, so the first goes to 180. If every toolbar reaches its
                        // minimum, the row still overflows.
                        for ( int j=n-1; j >= 0; j-- ) {
                            if ( rowWidth <= availableWidth )  break;
                            int excess = rowWidth - availableWidth;
                            // Shrink component, but not below its minimum.
                            int minWidth = tbs[j].getMinimumSize().width;
                            int newWidth = dims[j].width - excess;
                            if ( newWidth < minWidth ) newWidth = minWidth;
                            rowWidth -= dims[j].width - newWidth;
                            dims[j].width = newWidth;
                        }
                    }
                    // Finally, set bounds of each tool bar.
                    for ( int j=0; j<n; j++ ) {
                        // The dragged toolbar keeps its own x and width so it follows the pointer;
                        // only its y snaps to the row, while its slot still reserves dims[j].width
                        // for the toolbars after it.
                        if ( tbs[j] != this.fDragHandler.iToolBar ) {
                            tbs[j].setBounds( x, y, dims[j].width,
                            rowHeight);
                        }
                        else {
                            tbs[j].setBounds( this.fDragHandler.iToolBar.getX(), y,
                                              this.fDragHandler.iToolBar.getWidth(),
                                              rowHeight );
                        }
                        x += dims[j].width;
                    }
                    // Advance to next row.
                    y += rowHeight;
                    row++;
                    n = 0;
                    rowWidth = 0;
                    // Later rows start from 0 because corners sit only in the first filled row.
                    rowHeight = 0;
                }
            }
        }
    }
    
    public void paintComponent(Graphics g) {
        //
        // Draw rubber band.
        // This isn't a real rubber band, but when doing the
        // toolbar re-arrangement drag, show where the toolbar is
        // by drawing a double line at the top of the dragged toolbar.
        //
        
        if ( this.fDragHandler.iToolBar != null ) {
            Insets insets = getInsets();
            final int width = getWidth();
            
            int y = this.fDragHandler.iToolBar.getY();
            // No line is drawn when the dragged toolbar sits at the top, where it would overlap
            // the border.
            if ( y > insets.top ) {
                Color oldColor = g.getColor();
                // Shadow above highlight gives the etched double line, and the previous color is
                // restored for later painting.
                g.setColor( UIManager.getColor("controlShadow") );
                g.drawLine( insets.left, y, width - insets.right - 1, y );
                g.setColor( UIManager.getColor("controlLtHighlight") );
                g.drawLine( insets.left, y + 1, width - insets.right - 1, y + 1 );
                g.setColor(oldColor);
            }
            
        }
        
        return;
    }
    
    /**
     * One snapshot is built and passed to every listener; it is null when the container has no
     * toolbar children.
     */
    private void fireStateChange() {
        if ( fListeners == null )  return;
        Object state = getState();
        for ( Listener listener : fListeners ) {
            listener.toolBarStateChanged(state);
        }
    }
    
    List<Action> getToggleActions() {
        // Read-only view of the live list, so later additions and removals show through.
        return Collections.unmodifiableList(fToggleActions);
    }
    
    List<Action> getContextToggleActions() {
        // Fresh wrappers on each call, so each popup's check boxes pick up the current selection
        // and carry the longer menu label.
        List<Action> actions = new ArrayList<Action>(fToggleActions.size());
        for ( Action toggleAction : fToggleActions ) {
            // The cast holds because addToolBar only ever adds ToggleAction instances.
            actions.add( new ContextAction((ToggleAction)toggleAction) );
        }
        return actions;
    }
    
    String addTheWordToolBar(String label) {
        // A label that already contains the localized word for toolbar is returned as it is; any
        // other label is put into the menuitem.ThisToolBar message pattern as its first argument.
        if ( label.indexOf(Desktop.getString(this, "label.Toolbar")) == -1 ) {
            Object[] args = {label};
            label = MessageFormat.format(Desktop.getString(this, "menuitem.ThisToolBar"), args);
        }
        return label;
    }
    
    //
    // ContextListener inner class
    //
    
    private class ContextListener extends MouseAdapter implements ContainerListener {
        
        /**
         * Checked on both press and release because which one is the popup trigger depends on the
         * platform.
         */
        public void mousePressed(MouseEvent ev) {
            checkContextTrigger(ev);
        }
        
        public void mouseReleased(MouseEvent ev) {
            checkContextTrigger(ev);
        }
        
        /** Add listener to components recursively. */
        private void addTo(Component c) {
            // Text fields do not get the mouse listener, but as containers they still get the
            // container listener and their children are still walked.
            if ( !(c instanceof JTextField) ) c.addMouseListener(this);
            if ( c instanceof Container ) {
                Container container = (Container) c;
                // The container listener keeps children added or removed later in step with this
                // registration.
                container.addContainerListener(this);
                int n = container.getComponentCount();
                for ( int i=0; i<n; i++ ) {
                    addTo( container.getComponent(i) );
                }
            }
        }
        
        /** Remove listener from components recursively. */
        private void removeFrom(Component c) {
            // Mirrors addTo so each registration made there is undone.
            if ( !(c instanceof JTextField) ) c.removeMouseListener(this);
            if ( c instanceof Container ) {
                Container container = (Container) c;
                container.removeContainerListener(this);
                int n = container.getComponentCount();
                for ( int i=0; i<n; i++ ) {
                    removeFrom( container.getComponent(i) );
                }
            }
        }
        
        public void componentAdded(ContainerEvent event) {
            addTo(event.getChild());
        }
        
        public void componentRemoved(ContainerEvent event) {
            removeFrom(event.getChild());
        }
        
        void checkContextTrigger(MouseEvent ev) {
            if ( ev.isPopupTrigger() ) {
                // Converted into this container's coordinates so contains tests the point against
                // this pane's bounds.
                Point point = SwingUtilities.convertPoint( ev.getComponent(),
                    ev.getX(), ev.getY(), DTToolBarContainer.this );
                if ( DTToolBarContainer.this.contains(point) ) {
                    showContextMenu(ev);
                    // Consumed so other handlers do not act on the same popup trigger.
                    ev.consume();
                }
            }
        }
        
        private void showContextMenu(MouseEvent ev) {
            Component component = (Component) ev.getSource();
            MJPopupMenu contextMenu = new MJPopupMenu();
            // A new menu is built for each popup, so this one is cleaned up when it closes.
            contextMenu.setCleanupUponClose(true);
            
            //
            // Add toggles for toolbars to context menu.
            //
            if ( fOfferToggles ) {
                // Each check box starts out selected according to the toolbar's visibility, copied
                // when its ContextAction was built.
                for ( Action toggleAction : getContextToggleActions() ) {
                    contextMenu.add(new MJCheckBoxMenuItem( toggleAction ));
                }
            }
            
            //
            // Add menu item for customization of the toolbar that was hit
            // or that contains the hit component.
            //
            
            JToolBar bar;
            // The click may land on a button inside a toolbar, so the nearest JToolBar ancestor is
            // used as well.
            if ( component instanceof JToolBar ) {
                bar = ( JToolBar ) component;
            } else {
                bar = (JToolBar) SwingUtilities.getAncestorOfClass( JToolBar.class, component );
            }
            if ( bar != null ) {
                // Customization is offered only for a toolbar carrying a ToolBarKey client
                // property and belonging to a Desktop; other toolbars get no item.
                String key = (String) bar.getClientProperty("ToolBarKey");
                if ( key != null ) {
                    Desktop desktop = Desktop.getDesktop(bar);
                    if ( desktop != null ) {
                        String name = desktop.getString( "menuitem.Customize" );
                        // Add menu item for customization.
                        MJMenuItem menuItem = new MJMenuItem(name);
                        menuItem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                    desktop.showToolBarCustomizationPanel(key);
                                }
                            }
                        );
                        // The separator keeps the customize item apart from the toggles above it.
                        contextMenu.addSeparator();
                        contextMenu.add(menuItem);
                    }
                }
            }
            
            //
            // Contribute menus
            // All components are called upon to contribute, not just
            // the hit-tested component.
            //
            for ( Component c = component;
                  c != DTToolBarContainer.this && c != null;
                  c = c.getParent() )
            {
                // The walk stops at this container, so components above it are not asked; each
                // contributor on the path adds items after the built-in ones.
                if ( c instanceof DTMenuContributor ) {
                    ((DTMenuContributor) c).contributeToMenu(contextMenu, ev);
                }
            }
            
            //
            // Show context menu.
            //
            if ( contextMenu.getComponentCount() > 0 ) {
                // An empty menu is not shown at all.
                Point point = ev.getPoint();
                // The menu is anchored to the toolbar rather than the hit child, with the point
                // converted to match.
                if ( bar != null && component != bar ) {
                    point = SwingUtilities.convertPoint(component, point, bar);
                    component = bar;
                }
                contextMenu.show( component, point.x, point.y );
            }
        }
    }
    
    //
    // DragHandler inner class
    //
    
    /**
       Handler for dragging and rearranging toolbars.
    **/
    private class DragHandler extends MouseInputAdapter {
        
        /** Normal, default, cursor=0, or the java cursor constant
            if hovering over draggable toolbar. **/
        int         iCursor = Cursor.DEFAULT_CURSOR;
        
        /**
         * Toolbar being dragged, or null when no drag is active.
         */
        JComponent  iToolBar;
        /**
         * Toolbar location at press time; positions during the drag are this plus the pointer's
         * movement.
         */
        Point       iToolBarStartLoc;
        /**
         * Pointer location at press time, in this container's coordinates.
         */
        Point       iDragStartLoc;
        
        public void mousePressed(MouseEvent ev) {
            // A drag starts only if the last move left the pointer over a grip, which updateCursor
            // records as the move cursor.
            if ( iCursor == Cursor.MOVE_CURSOR ) {
                iToolBar = getDraggableToolBar(ev);
                if ( iToolBar != null ) {
                    // Raising it to the drag layer draws it above the other toolbars while it
                    // moves.
                    setLayer( iToolBar, JLayeredPane.DRAG_LAYER );
                    // Set size to the preferred width before dragging, so
                    // the toolbar is ready to draw over its row.
                    iToolBar.setSize( iToolBar.getPreferredSize().width,
                                    iToolBar.getHeight() );
                    iToolBar.revalidate();
                    iToolBar.repaint();
                    // Both start points are kept in container coordinates so later deltas do not
                    // depend on the moving toolbar's own origin.
                    iToolBarStartLoc = iToolBar.getLocation();
                    iDragStartLoc = SwingUtilities.convertPoint(
                        ev.getComponent(), ev.getPoint(), DTToolBarContainer.this );
                }
            }
        }
        
        public void mouseReleased(MouseEvent ev) {
            if ( iToolBar != null ) {
                // Returning the layer and clearing iToolBar lets doLayout snap the toolbar into
                // its slot on the next layout.
                setLayer( iToolBar, JLayeredPane.DEFAULT_LAYER );
                iToolBar = null;
                updateBorders();
                revalidate();
                repaint();
            }
            // Updated after the drop so the cursor matches wherever the pointer now is.
            updateCursor(ev);
        }
        
        public void mouseExited(MouseEvent ev) {
            updateCursor(ev);
        }
        
        public void mouseMoved(MouseEvent ev) {
            updateCursor(ev);
        }
        
        public void mouseDragged(MouseEvent ev) {
            if ( iToolBar != null ) {
                Point point = SwingUtilities.convertPoint(
                    ev.getComponent(), ev.getPoint(), DTToolBarContainer.this );
                // Compute deltas from original drag starting location
                int dx = point.x - iDragStartLoc.x;
                // Deltas are measured from the press point, not the previous event, so rounding
                // does not build up.
                int dy = point.y - iDragStartLoc.y;
                // Example: a press at toolbar x 100 and a pointer move of -130 give -30, clamped
                // to 0; near the right edge x is held at width minus 20 so part of the toolbar
                // stays in view.
                int x = iToolBarStartLoc.x + dx;
                // Make drag operation stick on left and right edges.
                if ( x < 0 )  x = 0;
                if ( x > getWidth() - 20 )  x = getWidth() - 20;
                // Center of toolbar used to determine row of toolbar.
                int yCenter = iToolBarStartLoc.y + dy + iToolBar.getHeight() / 2;
                // Find closest target location.
                int from = -1;      // index of original toolbar or row break
                int to = -1;        // index of target toolbar or row break
                int selectedRow = -1;   // row index
                int rowX = 0;       // x coordinate within row
                int row = 0;        // row index
                // One pass finds from, the dragged toolbar's index, and to, the index to insert
                // before. The first visible toolbar whose bottom is at or below yCenter picks the
                // row; rowX then drops by the width of each other toolbar in that row, and the
                // first one that brings rowX to 0 or below while x is left of its midpoint becomes
                // the target. A break reached after a row was picked targets the end of that row.
                for ( int i=0; i<fToolBars.size(); i++ ) {
                    ToolBarData toolBarData = fToolBars.get(i);
                    if ( toolBarData.fToolBar == iToolBar ) {
                        from = i;
                    }
                    if ( to == -1 ) {
                        // Above the top of the container: insert at the front and later start a
                        // new first row.
                        if ( yCenter < 0 ) {
                            to = 0;
                            selectedRow = 0;
                        } else if ( toolBarData.fToolBar != null ) {
                            // Keep checking until reach the row containing mouse.
                            if ( toolBarData.fToolBar.isVisible() &&
                                 ( selectedRow == row ||
                                   yCenter <= toolBarData.fToolBar.getY() +
                                       toolBarData.fToolBar.getHeight() ) )
                            {
                                if ( selectedRow == -1 ) {
                                    selectedRow = row;
                                    rowX = x;
                                    // Adjust x coordinate to compensate for
                                    // left bar if necessary.
                                    if ( selectedRow == 0 && fLeftCorner != null ) {
                                        // The left corner takes the start of row 0, so its width
                                        // is removed before comparing against toolbar widths.
                                        rowX -= fLeftCorner.getWidth();
                                    }
                                }
                                // Since rows have fixed sequences of toolbars,
                                // just find location along x axis.
                                if ( i != from ) {
                                    // The dragged toolbar's own width is skipped so its old slot
                                    // does not count.
                                    rowX -= toolBarData.fToolBar.getWidth();
                                    if ( rowX <= 0 &&
                                         (x <= toolBarData.fToolBar.getX() + toolBarData.fToolBar.getWidth()/2) )
                                    {
                                        to = i;
                                    }
                                }
                            }
                        } else {
                            // Breaks advance the row count, which is compared with selectedRow to
                            // keep scanning toolbars in the picked row.
                            row++;
                            if ( selectedRow != -1 ) {
                                to = i;
                            }
                        }
                    }
                }
                // Move toolbar.
                if ( from != to ) {
                    // Kept to detect a change in total height, which needs the parent to lay out
                    // again too.
                    int oldHeight = getPreferredSize().height;
                    // Check for new row break and adjust data accordingly.
                    if ( selectedRow == -1 ) {
                        // No row was picked, so the pointer is below all rows; a break is appended
                        // and the toolbar goes after it on a new last row.
                        fToolBars.add(sRowBreakData);
                    }
                    // A picked row with no target means the end of the list, which is also the end
                    // of that last row.
                    if ( to == -1 )  to = fToolBars.size();
                    // Remove toolbar from its source position.
                    ToolBarData toolBarData = fToolBars.remove(from);
                    // Removing from shifts later indices down by one. Example: moving index 1
                    // before index 4 removes it, then inserts at 3, where the old index 4 entry
                    // now sits.
                    if ( from <= to ) --to;
                    fToolBars.add( to, toolBarData );
                    // Start a new first row if dragged above the top.
                    if ( yCenter < 0 ) {
                        // The toolbar was inserted at 0; a break at 1 leaves it alone on the new
                        // first row.
                        fToolBars.add(1, sRowBreakData);
                    }
                    // Remove row breaks that end empty rows or the list.
                    row = 0; // visible elements in this row.
                    // Breaks that would end a row with no visible toolbar, including a leading
                    // one, are dropped, as is a break at the end; a row of only hidden toolbars
                    // thus merges into the next row.
                    for ( Iterator<ToolBarData> it=fToolBars.iterator(); it.hasNext(); ) {
                        toolBarData = it.next();
                        if ( toolBarData == sRowBreakData ) {
                            if ( row == 0 || !it.hasNext() ) {
                                it.remove();
                            } else {
                                row = 0;
                            }
                        } else {
                            if ( toolBarData.fToolBar != null &&
                                 toolBarData.fToolBar.isVisible() )
                            {
                                row++;
                            }
                        }
                    }
                    // Adjust toolbar location.
                    iToolBar.setLocation( x, iToolBar.getY() );
                    // Update.
                    updateBorders();
                    revalidate();
                    repaint();
                    // When the rows' total height changed, the parent must lay out again to give
                    // this container its new preferred height.
                    if ( oldHeight != getPreferredSize().height ) {
                        // Update parent hierarchy.
                        ((JComponent) getParent()).revalidate();
                        getParent().repaint();
                        revalidate();
                        repaint();
                    }
                }
            }
        }
        
        /**
           Return JComponent that corresponds to draggable toolbar at
           specified location, or null if not at draggable location.
        **/
        private JComponent getDraggableToolBar(MouseEvent ev) {
            // Only direct children that are not corners and currently want a grip qualify, which
            // ties dragging to allowRearrangement and to more than one visible toolbar.
            Component c = ev.getComponent();
            if ( c.getParent() == DTToolBarContainer.this &&
                 c instanceof JComponent &&
                 c != fLeftCorner &&
                 c != fRightCorner &&
                 DTBorderFactory.BasicToolBarBorder.wantGrip(c) )
            {
                return (JComponent) c;
            }
            return null;
        }
        
        /**
           Set appropriate cursor for current location by determining whether
           event is on a draggable toolbar or not.
        **/
        private void updateCursor(MouseEvent ev) {
            int cursor = Cursor.DEFAULT_CURSOR;
            // An exit always restores the default cursor.
            if ( ev.getID() != MouseEvent.MOUSE_EXITED ) {
                JComponent tb = getDraggableToolBar(ev);
                if ( tb != null ) {
                    // Coordinates are relative to the toolbar, since getDraggableToolBar accepts
                    // only events whose source is the toolbar; the move zone is x 2 to 7 and y 3
                    // to height minus 3.
                    int x = ev.getX();
                    int y = ev.getY();
                    // Grip area at the left edge of the toolbar.
                    if ( x >= 2 && x <= 7 &&
                         y >= 3 && y <= tb.getHeight() - 3 )
                    {
                        cursor = Cursor.MOVE_CURSOR;
                    }
                }
            }
            // The cursor is set only on a change, and the remembered value is what mousePressed
            // checks.
            if ( cursor != iCursor ) {
                setCursor( Cursor.getPredefinedCursor(cursor) );
                iCursor = cursor;
            }
        }
    }
    
    //
    // Inner classes
    //
    
    class ToggleAction extends MJAbstractAction {
        
        /**
         * Entry whose visibility this action controls; kept after removal, hence the contains
         * check below.
         */
        ToolBarData iData;
        
        public ToggleAction(ToolBarData toolBarData) {
            // The raw label is the action name; the component name uses the label after
            // exciseAmpersand.
            super(toolBarData.fLabel);
            setComponentName("Toggle" + MJUtilities.exciseAmpersand(toolBarData.fLabel));
            iData = toolBarData;
            // Initial selection copies the toolbar's visibility at add time.
            setSelected( toolBarData.fToolBar.isVisible() );
        }
        
        public void actionPerformed(ActionEvent ev) {
            // The new state is read from the clicked button rather than from this action, so the
            // source must be an AbstractButton such as the check box item.
            AbstractButton button = (AbstractButton) ev.getSource();
            // An entry no longer in the list is ignored; contains uses ToolBarData.equals,
            // matching by key or label.
            if ( DTToolBarContainer.this.fToolBars.contains( iData ) )
            {
                DTToolBarContainer.this.setToolBarVisible(iData, button.isSelected());
            }
        }
    }
    
    class ContextAction extends MJAbstractAction {
        
        ToggleAction iToggleAction;
        
        ContextAction(ToggleAction toggleAction) {
            iToggleAction = toggleAction;
            setComponentName(toggleAction.getComponentName());
            // The name gets the toolbar word added by addTheWordToolBar, while the component name
            // stays the toggle's.
            setName(addTheWordToolBar(toggleAction.getName()));
            // Selection is copied once here, which is why getContextToggleActions builds new
            // wrappers for each popup.
            setSelected(toggleAction.isSelected());
        }
        
        public void actionPerformed(ActionEvent ev) {
            // The event is passed on unchanged, so the toggle reads the new state from this menu
            // item.
            iToggleAction.actionPerformed(ev);
        }
    }
    
    //
    // State helper methods
    //
    
    Object getState() {
        // No toolbar children means no state, so callers can skip saving; otherwise a snapshot of
        // the current order and visibility is taken.
        if ( getToolBarCount() == 0 ) {
            return null;
        } else {
            return new ContainerState(this);
        }
    }
    
    void restoreState(Object state) {
        assert state != null;
        // Restore positions of toolbars, preserving toolbars that
        // aren't mentioned in the saved layout (they're just added
        // to the end).
        ContainerState containerState = (ContainerState) state;
        List<ToolBarData> toolBars = new ArrayList<ToolBarData>(containerState.fBarStates.size());
        for ( BarState barState : containerState.fBarStates ) {
            // Saved breaks are copied as they are; saved toolbars are moved out of fToolBars into
            // the new list with their saved visibility, and saved entries matching no live toolbar
            // are dropped.
            if ( ROW_BREAK_KEY.equals(barState.fKey) ) {
                toolBars.add( sRowBreakData );
            } else {
                fTargetData.fKey = barState.fKey;
                fTargetData.fLabel = barState.fLabel;
                int index = fToolBars.indexOf(fTargetData);
                if ( index != -1 ) {
                    // Removing the match stops a toolbar listed twice in the saved state from
                    // being placed twice, and leaves fToolBars holding only the unmentioned
                    // entries for the loop below.
                    ToolBarData toolBarData = fToolBars.remove(index);
                    toolBars.add(toolBarData);
                    toolBarData.fToolBar.setVisible(barState.fIsVisible);
                    if ( toolBarData.fToggleAction != null ) {
                        toolBarData.fToggleAction.setSelected( barState.fIsVisible );
                    }
                }
            }
        }
        // Leftover toolbars go after the restored ones, the first behind a new break and later
        // ones keeping the breaks between them. Example: leftovers [break, X, break, Y] become
        // break, X, break, Y at the end, because the leading leftover break is skipped while
        // wantRowBreak is still false.
        boolean wantRowBreak = false;
        for ( ToolBarData toolBarData : fToolBars ) {
            if ( toolBarData == sRowBreakData ) {
                if ( wantRowBreak ) {
                    toolBars.add(sRowBreakData);
                }
            } else {
                if ( !wantRowBreak ) {
                    toolBars.add(sRowBreakData);
                }
                toolBars.add(toolBarData);
                wantRowBreak = true;
            }
        }
        // The list is replaced whole; listeners are not notified here.
        fToolBars = toolBars;
        updateBorders();
        revalidate();
        repaint();
    }
    
    static Element stateToXML(Object state, Document doc) {
        // The argument must come from getState or stateFromXML, or the cast fails.
        return ((ContainerState) state).toXML(doc);
    }
    
    static Object stateFromXML(SimpleElement element) throws DataFormatException {
        // Parses a ToolBars element; a bad LabelResource or Width value surfaces as
        // DataFormatException.
        return new ContainerState(element);
    }
    
    /**
       @return List of toolbar keys.
    **/
    static List<String> keysFromState(Object state) {
        ContainerState containerState = (ContainerState) state;
        // Row breaks are skipped; toolbars saved without a key contribute null.
        List<String> keys = new ArrayList<String>(containerState.fBarStates.size());
        for ( BarState barState : containerState.fBarStates ) {
            if ( !ROW_BREAK_KEY.equals(barState.fKey) ) {
                keys.add(barState.fKey);
            }
        }
        return keys;
    }
    
    /**
       @return List of toolbar labels.
    **/
    static List<String> labelsFromState(Object state) {
        ContainerState containerState = (ContainerState) state;
        // Same order as keysFromState, so the two lists pair up by index; a label loaded from a
        // resource is the looked-up text.
        List<String> labels = new ArrayList<String>(containerState.fBarStates.size());
        for ( BarState barState : containerState.fBarStates ) {
            if ( !ROW_BREAK_KEY.equals(barState.fKey) ) {
                labels.add(barState.fLabel);
            }
        }
        return labels;
    }
    
    //
    // Inner classes that provide package-private state support.
    //
    
    private static class BarState {
        
        /** Whether bar is hidden or visible. **/
        boolean fIsVisible;
        
        /**
           Toolbar key, or standard ROW_BREAK_KEY.
        **/
        String  fKey;
        
        /**
         * Visible label; written after exciseAmpersand, and when loaded it may come from a
         * resource bundle.
         */
        String  fLabel;
        
        /**
           Preferred width, or -1 if unspecified.
        **/
        int fWidth = -1;
        
        /**
         * A null toolbar marks the row-break sentinel; the width stays -1, so snapshots of a live
         * container never write a Width attribute.
         */
        BarState(ToolBarData toolBarData) {
            if ( toolBarData.fToolBar == null ) {
                fKey = DTToolBarContainer.ROW_BREAK_KEY;
            } else {
                fKey = toolBarData.fKey;
                fLabel = toolBarData.fLabel;
                fIsVisible = toolBarData.fToolBar.isVisible();
            }
        }
        
        BarState(SimpleElement element) throws DataFormatException {
            // Elements with any other tag yield a state with null key and label, which
            // restoreState matches to no toolbar and keysFromState reports as null.
            if ( ROW_BREAK_TAG.equals(element.getTagName()) ) {
                fKey = DTToolBarContainer.ROW_BREAK_KEY;
            } else if ( TOOLBAR_TAG.equals(element.getTagName()) )
            {
                if ( element.hasAttribute(KEY_ATTRIBUTE) ) {
                    fKey = element.getAttribute(KEY_ATTRIBUTE);
                }
                if ( element.hasAttribute(LABEL_RESOURCE_ATTRIBUTE) ) {
                    // LabelResource holds a bundle name and a key split at the first colon.
                    // Example: MyBundle:toolbar.edit looks up key toolbar.edit in bundle MyBundle;
                    // a missing bundle or key throws MissingResourceException rather than
                    // DataFormatException.
                    String resource = element.getAttribute(LABEL_RESOURCE_ATTRIBUTE);
                    int index = resource.indexOf(':');
                    if ( index == -1 ) {
                        throw new DataFormatException("Invalid " + LABEL_RESOURCE_ATTRIBUTE + ": " + resource);
                    }
                    String bundleName = resource.substring(0, index);
                    String key = resource.substring(index + 1);
                    fLabel = ResourceBundle.getBundle(bundleName).getString(key);
                } else if ( element.hasAttribute(LABEL_ATTRIBUTE) ) {
                    fLabel = element.getAttribute(LABEL_ATTRIBUTE);
                }
                // equalsIgnoreCase is false for null, so a missing Showing attribute means hidden.
                fIsVisible = YES_VALUE.equalsIgnoreCase(element.getAttribute(SHOWING_ATTRIBUTE));
                if ( element.hasAttribute(WIDTH_ATTRIBUTE) ) {
                    fWidth = getIntegerAttribute(element, WIDTH_ATTRIBUTE);
                }
            }
        }
        
        int getIntegerAttribute(SimpleElement element, String attr) throws DataFormatException {
            // An empty or missing value yields -1, the same as unspecified; a non-numeric value
            // becomes a DataFormatException naming the attribute.
            int result = -1;
            String value = element.getAttribute(attr);
            if ( value != null && value.length() > 0 ) {
                try {
                    result = Integer.parseInt(value);
                } catch (NumberFormatException e){
                    throw new DataFormatException("Invalid " + attr + ": " + value);
                }
            }
            return result;
        }
        
        Element toXML(Document doc) {
            // Breaks are written as empty elements; toolbars carry only the attributes that are
            // set.
            if ( ROW_BREAK_KEY.equals(fKey) ) {
                return doc.createElement(ROW_BREAK_TAG);
            } else {
                Element barElt = doc.createElement(TOOLBAR_TAG);
                if ( fKey != null ) {
                    barElt.setAttribute(KEY_ATTRIBUTE, fKey);
                }
                if ( fLabel != null ) {
                    barElt.setAttribute(LABEL_ATTRIBUTE, MJUtilities.exciseAmpersand(fLabel));
                }
                // Showing is always written, so reading it back restores visibility either way.
                barElt.setAttribute(SHOWING_ATTRIBUTE, fIsVisible ? YES_VALUE : NO_VALUE);
                if ( fWidth != -1 ) {
                    barElt.setAttribute( WIDTH_ATTRIBUTE, Integer.toString(fWidth) );
                }
                return barElt;
            }
        }
    }
    
    private static class ContainerState {
        
        List<BarState> fBarStates;
        
        ContainerState(DTToolBarContainer tbc) {
            // One BarState per list entry, breaks included, in order so restoreState can rebuild
            // the rows.
            fBarStates = new ArrayList<BarState>(tbc.fToolBars.size());
            for ( ToolBarData toolBarData : tbc.fToolBars ) {
                fBarStates.add( new BarState(toolBarData) );
            }
        }
        
        ContainerState(SimpleElement element) throws DataFormatException {
            // Checked only when assertions are enabled; otherwise the children of any element are
            // read.
            assert TOOLBARS_TAG.equals( element.getTagName() );
            fBarStates = new ArrayList<BarState>();
            SimpleNodeList childList = element.getChildElements();
            // Each child element becomes a BarState in document order, unknown tags included.
            for ( int i=0; i<childList.getLength(); i++ ) {
                SimpleElement child = childList.item(i);
                fBarStates.add( new BarState(child) );
            }
        }
        
        Element toXML(Document doc) {
            // Inverse of the element constructor: a ToolBars element with one child per entry.
            Element containerElt = doc.createElement(TOOLBARS_TAG);
            for ( BarState barState : fBarStates ) {
                containerElt.appendChild(barState.toXML(doc));
            }
            return containerElt;
        }
    }
    
    //
    // Listener
    //
    
    public static interface Listener {
        
        /**
         * Called with a ContainerState snapshot, or null when there are no toolbars, after each
         * visibility change made through setToolBarVisible.
         */
        public void toolBarStateChanged(Object state);
    }
}
