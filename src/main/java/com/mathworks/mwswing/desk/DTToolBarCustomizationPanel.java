/*
 * Implements a Swing panel that edits the layout of the toolbars held in a DTToolBarRegistry.
 * selectToolBar loads one toolbar's configuration into two views that stay in step. The first view
 * is ToolBarProxy, a horizontal strip of ItemProxy labels the user can select, reorder, add
 * separators to or remove from. The second is an item table whose check column shows or hides each
 * item of the toolbar's tool set. The configuration shown comes from a pending edit if one exists,
 * else the registry's saved configuration, else the default. saveModifications records on-screen
 * changes in fModifiedConfigMap whenever the toolbar is switched or modifications are queried;
 * applyModifications hands each entry to its registrant and discardModifications drops them and
 * reloads.
 */
package com.mathworks.mwswing.desk;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.CommonIcon;
import com.mathworks.common.icons.ComponentIcon;
import com.mathworks.common.icons.MoveIcon;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJScrollStrip;
import com.mathworks.mwswing.MJTable;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.border.FocusBorderFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class DTToolBarCustomizationPanel extends MJPanel
{
    /**
     * Source of toolbar keys, labels, infos, saved configurations and registrants; every load and
     * save goes through it.
     */
    private DTToolBarRegistry fRegistry;
    /**
     * Null when the one-argument constructor is used; it is only passed to Desktop.getString to
     * resolve resource strings.
     */
    private Desktop fDesktop;
    /**
     * Key of the toolbar now loaded into the proxy and table. It is null before the first
     * successful selectToolBar and during discardModifications, and saveModifications does nothing
     * while it is null.
     */
    private String fSelectedToolBarKey;
    /**
     * Pending configurations by toolbar key, holding only toolbars whose on-screen layout differs
     * from the registry's saved or default configuration. saveModifications fills it,
     * applyModifications drains it and discardModifications empties it.
     */
    private HashMap<String, DTToolBarConfiguration> fModifiedConfigMap = new HashMap<String, DTToolBarConfiguration>();

    /**
     * Created only when the registry has two or more toolbars; code that touches it checks for
     * null first.
     */
    private JComboBox fToolBarCombo;

    private ToolBarProxy fToolBarProxy;
    private MJScrollStrip fProxyScroller;
    private JTable fItemTable;
    /**
     * Row height taken before any tool set is loaded, so selectToolBar can start from this base
     * again when the next tool set has smaller icons.
     */
    private int fDefaultTableRowHeight;

    private Action fMoveToBeginAction;
    private Action fMoveToLeftAction;
    private Action fMoveToRightAction;
    private Action fMoveToEndAction;
    /**
     * These four need no resource strings, so they are built in field initializers; their
     * ACTION_COMMAND_KEY values also serve as the key-binding names.
     */
    private Action fSelectFirstAction = new SelectFirstAction();
    private Action fSelectPreviousAction = new SelectPreviousAction();
    private Action fSelectNextAction = new SelectNextAction();
    private Action fSelectLastAction = new SelectLastAction();
    private Action fAddSeparatorAction;
    private Action fRemoveAction;
    private Action fRestoreDefaultAction;

    /**
     * Client-property name under which each proxy component stores its tool set key or the
     * separator key; getConfiguration and indexFromKey read it back.
     */
    private static final String TOOL_SET_KEY = "ToolSetKey";

    private static final Color SELECTION_COLOR = new Color(243, 184, 76);
    private static final Color ROLLOVER_COLOR = new Color(255, 216, 128);

    /**
     * The check column is fixed at 32 px, and the icon column is at least 24 px and widened by
     * selectToolBar for larger icons. The 156 px total is the table's preferred viewport width.
     */
    private static final int CHECK_COLUMN_WIDTH = 32;
    private static final int ICON_COLUMN_WIDTH = 24;
    private static final int TOTAL_COLUMN_WIDTH = 156;

    /**
     * These indices follow the order of COLUMN_CLASS: Boolean, then Icon, then String.
     */
    private static final int CHECK_COLUMN = 0;
    private static final int ICON_COLUMN = 1;
    private static final int LABEL_COLUMN = 2;
    private static final int COLUMN_COUNT = 3;

    /**
     * Constructor.
     *
     * @param aRegistry  the DTToolBarRegistry to be used for customization.
     *
     */
    public DTToolBarCustomizationPanel(DTToolBarRegistry aRegistry)
    {
        // Passes a null desktop, so resource strings are looked up through Desktop.getString with
        // null.
        this(aRegistry, null);
    }

    public DTToolBarCustomizationPanel(DTToolBarRegistry aRegistry, Desktop aDesktop)
    {
        fRegistry = aRegistry;
        fDesktop = aDesktop;
        // These actions read the desktop's strings, so they are built once fDesktop is set.
        fMoveToBeginAction = new MoveToBeginAction();
        fMoveToLeftAction = new MoveToLeftAction();
        fMoveToRightAction = new MoveToRightAction();
        fMoveToEndAction = new MoveToEndAction();
        fAddSeparatorAction = new AddSeparatorAction();
        fRemoveAction = new RemoveAction();
        fRestoreDefaultAction = new RestoreDefaultAction();

        List<String> keys = fRegistry.getKeys();

        // With one toolbar or none there is no combo, and the layout below leaves out its row.
        if (keys.size() > 1) {
            ToolBarEntry[] entries = new ToolBarEntry[keys.size()];
            int index = 0;

            for (String key : keys) {
                // Entries follow registry key order, so a combo index equals the key's index in
                // fRegistry.getKeys(); selectToolBar relies on that when it calls
                // setSelectedIndex.
                entries[index++] = new ToolBarEntry(key, fRegistry.getLabel(key));
            }

            fToolBarCombo = new MJComboBox(entries);
            fToolBarCombo.setName("ToolBarComboBox");
            fToolBarCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // selectToolBar first saves the edits of the toolbar being left. Its own
                    // setSelectedIndex call fires this listener again with the key just loaded,
                    // and that second call returns at once because the key equals
                    // fSelectedToolBarKey.
                    selectToolBar(((ToolBarEntry)fToolBarCombo.getSelectedItem()).iKey);
                }
            });
        }

        fToolBarProxy = new ToolBarProxy();
        fToolBarProxy.setName("ToolBarProxy");
        // A move inside the bar can change the selected item's index and whether the layout
        // matches the default, so both the restore button and the move buttons are refreshed.
        fToolBarProxy.addLayoutListener(new DTComponentBar.LayoutListener() {
            public void componentMoved(DTComponentBar aComponentBar,
                                       Component aComponent,
                                       int aSourceIndex,
                                       int aTargetIndex)
            {
                updateRestoreDefaultAction();
                fToolBarProxy.updateSelectionDependentActions();
            }
        });

        fToolBarProxy.addContainerListener(new ContainerListener() {
            public void componentAdded(final ContainerEvent e) {
                // Update later, once the current additions are complete.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateRestoreDefaultAction();
                    }
                });
            }

            // Removals update the restore action at once, unlike additions.
            public void componentRemoved(ContainerEvent e) {
                updateRestoreDefaultAction();
            }
        });

        // Scrolls the proxy bar horizontally when it is wider than the space given, and scrolls
        // when the mouse hovers near an end.
        fProxyScroller = new MJScrollStrip(BoxLayout.X_AXIS, fToolBarProxy) {
            public Dimension getPreferredSize() {
                // The scroller should not dictate the overall width of the panel.
                Dimension size = super.getPreferredSize();
                size.width = 0;

                return size;
            }
        };

        fProxyScroller.setName("ProxyScrollStrip");
        fProxyScroller.setScrollOnMouseOver(true);
        // The proxy's focus listener repaints this scroller, so the focus border follows the
        // proxy's focus state.
        fProxyScroller.setBorder(FocusBorderFactory.create());

        // Attached to the buttons from move-left onward so that keyboard focus skips any of them
        // whose action is disabled.
        FocusForwarder forwarder = new FocusForwarder();
        Box buttonPanel = Box.createHorizontalBox();
        JButton button = new MJButton(fMoveToBeginAction);
        // This one Insets object, narrowed to 2 px left and right, is set on every button except
        // restore-default, which keeps its own margin.
        Insets margin = button.getMargin();

        margin.left = 2;
        margin.right = 2;
        button.setMargin(margin);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalStrut(3));
        button = new MJButton(fMoveToLeftAction);
        button.setMargin(margin);
        button.addFocusListener(forwarder);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalStrut(3));
        button = new MJButton(fMoveToRightAction);
        button.addFocusListener(forwarder);
        button.setMargin(margin);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalStrut(3));
        button = new MJButton(fMoveToEndAction);
        button.addFocusListener(forwarder);
        button.setMargin(margin);
        buttonPanel.add(button);
        // Struts are 3 px inside a group and 10 px between the move group, the separator and
        // remove group, and the restore button.
        buttonPanel.add(Box.createHorizontalStrut(10));

        button = new MJButton(fAddSeparatorAction);
        button.addFocusListener(forwarder);
        button.setMargin(margin);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalStrut(3));
        button = new MJButton(fRemoveAction);
        button.addFocusListener(forwarder);
        button.setMargin(margin);
        button.setEnabled(false);
        buttonPanel.add(button);
        buttonPanel.add(Box.createHorizontalStrut(10));
        button = new MJButton(fRestoreDefaultAction);
        button.addFocusListener(forwarder);
        buttonPanel.add(button);

        // Starts with the no-argument model, which has zero rows until selectToolBar installs a
        // real one.
        fItemTable = new MJTable(new ItemTableModel()) {
            public Dimension getPreferredScrollableViewportSize() {
                // For example, a row height of 16 gives a 156 by 160 px viewport, ten rows tall.
                return new Dimension(TOTAL_COLUMN_WIDTH, 10 * getRowHeight());
            }

            public Component prepareRenderer(TableCellRenderer aRenderer,
                                             int aRow,
                                             int aColumn)
            {
                // The renderer is always told the cell is unselected, and the computed flag is
                // passed as hasFocus. The only focus cue is therefore on the check cell of the
                // selected row, and only while the table has focus.
                boolean isSelected = (hasFocus()
                                      && aColumn == CHECK_COLUMN
                                      && isCellSelected(aRow, aColumn));

                return aRenderer.getTableCellRendererComponent(this,
                                                               getModel().getValueAt(aRow, aColumn),
                                                               false,
                                                               isSelected,
                                                               aRow,
                                                               aColumn);
            }
        };

        // Read before setRowHeight is ever called, so it is the table's default height.
        fDefaultTableRowHeight = fItemTable.getRowHeight();

        fItemTable.setName("ToolBarItemTable");
        // With no header shown, the model's null column names are never visible.
        fItemTable.setTableHeader(null);
        fItemTable.setShowGrid(false);
        fItemTable.setColumnSelectionAllowed(false);

        InputMap inputMap = fItemTable.getInputMap(WHEN_FOCUSED);

        if (inputMap != null) {
            // Support Tab to move out of table.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TransferFocus");
            fItemTable.getActionMap().put("TransferFocus", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Overrides the table's own Tab handling, which moves between cells, and sends
                    // focus to the component after the table in its focus cycle.
                    Container root = getFocusCycleRootAncestor();
                    Component next = root.getFocusTraversalPolicy().getComponentAfter(root, fItemTable);

                    next.requestFocusInWindow();
                }
            });

            // Disable left and right arrow keys in the table.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "DoNothing");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "DoNothing");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), "DoNothing");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), "DoNothing");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), "DoNothing");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), "DoNothing");
            fItemTable.getActionMap().put("DoNothing", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                }
            });

            // Support selection of show/hide by pressing spacebar.  Works for selected row.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "ToggleAction");
            fItemTable.getActionMap().put("ToggleAction", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    int row = fItemTable.getSelectedRow();

                    if (row != -1) {
                        TableModel model = fItemTable.getModel();
                        // The model returns a boxed boolean from its flag array. setValueAt with
                        // the inverse inserts or removes the matching proxy as well as flipping
                        // the row.
                        Boolean isSelected = (Boolean)model.getValueAt(row, CHECK_COLUMN);

                        model.setValueAt(!isSelected, row, CHECK_COLUMN);
                    }
                }
            });
        }

        // A press on the icon or label column toggles the row. The check column itself is edited
        // by the table's Boolean editor.
        fItemTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // columnAtPoint gives -1 outside all columns, so the greater-than test also
                // rejects that case.
                if (fItemTable.columnAtPoint(e.getPoint()) > CHECK_COLUMN) {
                    int row = fItemTable.rowAtPoint(e.getPoint());

                    // rowAtPoint gives -1 below the last row, so clicks on empty viewport space do
                    // nothing.
                    if (row >= 0) {
                        TableModel model = fItemTable.getModel();
                        Boolean isSelected = (Boolean)model.getValueAt(row, CHECK_COLUMN);

                        model.setValueAt(!isSelected, row, CHECK_COLUMN);
                    }
                }
            }
        });

        fItemTable.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Select the first row if nothing is selected yet.
                if (fItemTable.getSelectionModel().getLeadSelectionIndex() == -1) {
                    fItemTable.changeSelection(0, 0, false, false);
                }
            }

            public void focusLost(FocusEvent e) {
            }
        });

        JScrollPane scrollPane = new MJScrollPane(fItemTable);

        scrollPane.setName("TableScrollPane");
        // Keeps the viewport area below the last row the same colour as the table.
        scrollPane.getViewport().setBackground(fItemTable.getBackground());

        // With the combo the rows are combo 1, proxy 3, buttons 5 and table 7; without it they are
        // proxy 1, buttons 3 and table 5. The row counter below steps by 2 to skip the gap rows.
        String layoutDef = fToolBarCombo != null ? "p, 4dlu, " : "";  // Row for toolbar combo.

        layoutDef += "p, 3dlu, "     // Row for layout proxies.
                   + "p, 6dlu, "     // Row for buttons.
                   + "fill:p:grow"; // Row for item table filling remaining space.

        // Column 1 holds the labels, 3dlu is a gap, and column 3 holds the controls and takes all
        // extra width.
        setLayout(new FormLayout("p, 3dlu, d:grow", layoutDef));

        CellConstraints cc = new CellConstraints();
        int row = 1;

        if (fToolBarCombo != null) {
            add(new MJLabel(getResourceString("label.Toolbar") + ":"), cc.xy(1, row));
            add(fToolBarCombo, cc.xy(3, row));
            row += 2;
        }

        add(new MJLabel(getResourceString("label.Layout") + ":"), cc.xy(1, row));
        add(fProxyScroller, cc.xy(3, row));
        row += 2;

        add(buttonPanel, cc.xy(3, row));
        row += 2;

        // Top alignment keeps the label beside the first row of the tall table.
        add(new MJLabel(getResourceString("label.Controls") + ":"), cc.xy(1, row, CellConstraints.LEFT, CellConstraints.TOP));
        add(scrollPane, cc.xy(3, row));

        // Input and action maps for keyboard selection of and navigation
        // between toolbar items.
        InputMap map = new InputMap();

        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), fSelectFirstAction.getValue(Action.ACTION_COMMAND_KEY));
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), fSelectPreviousAction.getValue(Action.ACTION_COMMAND_KEY));
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), fSelectNextAction.getValue(Action.ACTION_COMMAND_KEY));
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), fSelectLastAction.getValue(Action.ACTION_COMMAND_KEY));
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), fRemoveAction.getValue(Action.ACTION_COMMAND_KEY));
        // These bindings apply whenever focus is inside the panel. The table's own focused-state
        // bindings for left and right are found first while it has focus, so arrows there do
        // nothing.
        setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, map);
        // The same InputMap object also serves as the proxy's focused map, so the keys work
        // whether focus is on the proxy or elsewhere in the panel.
        fToolBarProxy.setInputMap(JComponent.WHEN_FOCUSED, map);

        ActionMap actionMap = getActionMap();

        actionMap.put(fSelectFirstAction.getValue(Action.ACTION_COMMAND_KEY), fSelectFirstAction);
        actionMap.put(fSelectPreviousAction.getValue(Action.ACTION_COMMAND_KEY), fSelectPreviousAction);
        actionMap.put(fSelectNextAction.getValue(Action.ACTION_COMMAND_KEY), fSelectNextAction);
        actionMap.put(fSelectLastAction.getValue(Action.ACTION_COMMAND_KEY), fSelectLastAction);
        actionMap.put(fRemoveAction.getValue(Action.ACTION_COMMAND_KEY), fRemoveAction);

        // Focused-state bindings are resolved through the proxy's own action map, so the same
        // actions are registered there too.
        actionMap = fToolBarProxy.getActionMap();

        actionMap.put(fSelectFirstAction.getValue(Action.ACTION_COMMAND_KEY), fSelectFirstAction);
        actionMap.put(fSelectPreviousAction.getValue(Action.ACTION_COMMAND_KEY), fSelectPreviousAction);
        actionMap.put(fSelectNextAction.getValue(Action.ACTION_COMMAND_KEY), fSelectNextAction);
        actionMap.put(fSelectLastAction.getValue(Action.ACTION_COMMAND_KEY), fSelectLastAction);
        actionMap.put(fRemoveAction.getValue(Action.ACTION_COMMAND_KEY), fRemoveAction);
    }

    private String getResourceString(String aKey)
    {
        return Desktop.getString(fDesktop, aKey);
    }

    /**
     * Selects the tool bar having the specified key for editing. If the specified key is null
     * or unknown, the first registered tool bar is selected.
     *
     * @param aKey  a String that uniquely identifies the tool bar to be edited.
     */

    public void selectToolBar(String aKey)
    {
        // This is true when aKey is null or differs from the loaded key. Re-selecting the loaded
        // key does nothing, while null always reloads.
        if ((aKey != null && !aKey.equals(fSelectedToolBarKey)) || aKey == null) {
            // This must run before the proxy is rebuilt below, because it reads the current layout
            // from the proxy.
            saveModifications();

            DTToolBarInfo info = aKey == null ? null : fRegistry.getToolBarInfo(aKey);

            // A null or unknown key falls back to the first registered toolbar. With an empty
            // registry the separator and restore actions are disabled and the current display is
            // left as it was.
            if (info == null) {
                if (fRegistry.getKeys().size() == 0) {
                    fAddSeparatorAction.setEnabled(false);
                    fRestoreDefaultAction.setEnabled(false);

                    return;
                }

                // Re-enables the action in case an earlier call found the registry empty and
                // disabled it.
                fAddSeparatorAction.setEnabled(true);

                aKey = fRegistry.getKeys().get(0);
                info = fRegistry.getToolBarInfo(aKey);
            }

            fSelectedToolBarKey = aKey;

            // Precedence is a pending edit, then the registry's saved configuration, then the tool
            // set's default.
            DTToolBarConfiguration cfg = fModifiedConfigMap.get(aKey);

            if (cfg == null) {
                cfg = fRegistry.getToolBarConfiguration(aKey);
            }

            if (cfg == null) {
                cfg = info.getDefaultConfig();
            }

            fItemTable.setModel(new ItemTableModel(info.getToolSet(), cfg));

            int rowHeight = fDefaultTableRowHeight;
            int checkWidth = CHECK_COLUMN_WIDTH;
            int iconWidth = ICON_COLUMN_WIDTH;
            DTToolSet toolSet = info.getToolSet();

            // For example, with a base height of 16 and a 20×20 icon the row becomes 21 and the
            // icon column 25. A 16-pixel-wide icon leaves the column at 24, since 21 is less than
            // 24.
            for (String key : toolSet.getKeys()) {
                Icon icon = toolSet.getIcon(key);

                // Allow 1 pixel above and below.
                if (icon.getIconHeight() + 1 > rowHeight) {
                    rowHeight = icon.getIconHeight() + 1;
                }

                // Allow small space on left and right.
                if (icon.getIconWidth() + 5 > iconWidth) {
                    iconWidth = icon.getIconWidth() + 5;
                }
            }

            // Widths are applied after setModel because setting a model can rebuild the column
            // model and drop earlier widths.
            TableColumn column = fItemTable.getColumnModel().getColumn(CHECK_COLUMN);

            column.setPreferredWidth(checkWidth);
            column.setMaxWidth(checkWidth);
            column = fItemTable.getColumnModel().getColumn(ICON_COLUMN);
            column.setPreferredWidth(iconWidth);
            column.setMaxWidth(iconWidth);
            fItemTable.setRowHeight(rowHeight);
            // Rebuilding the bar fires container events, which run updateRestoreDefaultAction for
            // the newly loaded key.
            fToolBarProxy.setConfiguration(info.getToolSet(), cfg);

            if (fToolBarCombo != null) {
                // The combo is changed only when it shows a different toolbar, as happens when
                // this method is called from outside or falls back to the first key.
                if (!aKey.equals(((ToolBarEntry)fToolBarCombo.getSelectedItem()).iKey)) {
                    int index = fRegistry.getKeys().indexOf(aKey);

                    fToolBarCombo.setSelectedIndex(index);
                }
            }

            // Uses DTToolBarConfiguration.equals, so a configuration equal to the default leaves
            // restore disabled.
            fRestoreDefaultAction.setEnabled(!cfg.equals(info.getDefaultConfig()));
        }
    }

    /**
    * Checks to see if the configuration of any tool bar has been modified.
    *
    * @return true if the configuration of any tool bar has been modified, false otherwise.
    */
    public boolean hasModifications()
    {
        // Saves the layout now on screen first, so edits not yet recorded still count.
        saveModifications();

        return fModifiedConfigMap.size() > 0;
    }

    /**
    * Applies all of the tool bar configuration changes. For each tool bar that has been modified,
    * the associated DTToolBarRegistrant's updateToolBars method will be invoked with the new configuration.
    */
    public void applyModifications()
    {
        // Each pending configuration goes to the registrant the registry returns for its key. The
        // map is then cleared, while the display and fSelectedToolBarKey stay as they are.
        if (hasModifications()) {
            for (Map.Entry<String, DTToolBarConfiguration> entry : fModifiedConfigMap.entrySet()) {
                fRegistry.getRegistrant(entry.getKey()).updateToolBars(entry.getKey(), entry.getValue());
            }

            fModifiedConfigMap.clear();
        }
    }

    /**
    * Discards all pending tool bar configuration changes.
    */
    public void discardModifications()
    {
        // The pending map is cleared and the tool bar shown again as saved, so that no later save
        // stores the edited layout again.
        fModifiedConfigMap.clear();
        String key = fSelectedToolBarKey;
        // With the key nulled, selectToolBar treats the call as a change and its saveModifications
        // step is skipped. If no toolbar was loaded, the null key makes it fall back to the first
        // one.
        fSelectedToolBarKey = null;
        selectToolBar(key);
    }

    private void restoreDefault()
    {
        // Nothing is loaded, so there is no default to restore.
        if (fSelectedToolBarKey == null) {
            return;
        }

        DTToolBarInfo info = fRegistry.getToolBarInfo(fSelectedToolBarKey);

        // The bar and the table are both reset. Nothing is recorded in the pending map until the
        // next saveModifications compares the bar with the registry.
        fToolBarProxy.setConfiguration(info.getToolSet(), info.getDefaultConfig());
        ((ItemTableModel)fItemTable.getModel()).setConfiguration(info.getDefaultConfig());
        fRestoreDefaultAction.setEnabled(false);
    }

    /**
     * Package-private and run from the proxy's layout and container listeners, so the button
     * tracks every add, remove and move.
     */
    void updateRestoreDefaultAction()
    {
        // Called after a component has been added or removed from the proxy
        // and when it has been moved within the proxy.
        fRestoreDefaultAction.setEnabled(!fToolBarProxy.getConfiguration().equals(
                fRegistry.getToolBarInfo(fSelectedToolBarKey).getDefaultConfig()
            )
        );
    }

    /**
     * Compares the proxy's current configuration with the registry's saved one or with the
     * default, and records or clears the entry for the loaded key.
     */
    private void saveModifications()
    {
        if (fSelectedToolBarKey != null) {
            DTToolBarConfiguration config = fRegistry.getToolBarConfiguration(fSelectedToolBarKey);
            DTToolBarConfiguration newConfig = fToolBarProxy.getConfiguration();

            if (config == null) {
                config = fRegistry.getToolBarInfo(fSelectedToolBarKey).getDefaultConfig();
            }

            // Compared against the registry's saved configuration, or the default when none is
            // saved; a tool bar back to that is no longer recorded.
            if (!newConfig.equals(config)) {
                fModifiedConfigMap.put(fSelectedToolBarKey, newConfig);
            } else {
                fModifiedConfigMap.remove(fSelectedToolBarKey);
            }
        }
    }

    /**
     * Combo item: toString supplies the label shown in the list, and equality and hashing use only
     * the key.
     */
    private class ToolBarEntry
    {
        String iKey;
        String iLabel;

        ToolBarEntry(String aKey, String aLabel)
        {
            iKey = aKey;
            iLabel = aLabel;
        }

        public boolean equals(Object aObj)
        {
            return aObj instanceof ToolBarEntry && iKey.equals(((ToolBarEntry)aObj).iKey);
        }

        public int hashCode()
        {
            return iKey.hashCode();
        }

        public String toString()
        {
            return iLabel;
        }
    }

    /**
     * Horizontal DTComponentBar holding one ItemProxy per visible item or separator, with at most
     * one selected item that drives the move and remove actions.
     */
    private class ToolBarProxy extends DTComponentBar
    {
        DTToolSet iToolSet;
        JComponent iSelectedItem;
        /**
         * Tallest preferred height among the visible bar and every hidden item's proxy, so the bar
         * keeps its height when hidden items are shown. It is null until the first
         * setConfiguration.
         */
        Integer iPreferredHeight;

        ToolBarProxy()
        {
            super(SwingConstants.HORIZONTAL);
            // Focusable so the focused-state key bindings set by the panel reach it; a mouse press
            // anywhere on the bar requests focus.
            setFocusable(true);
            addFocusListener(new FocusListener() {
               public void focusGained(FocusEvent e) {
                   fProxyScroller.repaint();
               }

               public void focusLost(FocusEvent e) {
                   fProxyScroller.repaint();
               }
            });
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                }
            });
        }

        void setConfiguration(DTToolSet aToolSet, DTToolBarConfiguration aConfig)
        {
            // When the bar was empty the whole panel may need a new layout, so the outer panel is
            // revalidated as well.
            int oldCount = getComponentCount();

            iToolSet = aToolSet;
            // Any selection is cleared, because its component is discarded by removeAll.
            iSelectedItem = null;
            removeAll();

            List<String> keys = aConfig.getVisibleItemKeys();
            Iterator<String> itr = keys.iterator();

            while (itr.hasNext()) {
                add(createProxyComponent(itr.next()));
            }

            // Measured after the visible items are added. Hidden-item proxies are created only to
            // read their height and are never added.
            iPreferredHeight = (int)super.getPreferredSize().getHeight();
            keys = aConfig.getHiddenItemKeys();
            itr = keys.iterator();

            while (itr.hasNext()) {
                JComponent proxy = createProxyComponent(itr.next());
                int height = (int)proxy.getPreferredSize().getHeight();

                iPreferredHeight = Math.max(iPreferredHeight, height);
            }

            if (oldCount == 0) {
                DTToolBarCustomizationPanel.this.revalidate();
                DTToolBarCustomizationPanel.this.repaint();
            }

            revalidate();
            repaint();
        }

        public Dimension getPreferredSize()
        {
            Dimension size = super.getPreferredSize();

            // Width comes from the bar's layout, and height is the fixed iPreferredHeight once
            // set.
            return iPreferredHeight == null ? size : new Dimension((int)size.getWidth(), iPreferredHeight);
        }

        /**
         * Builds a configuration from the bar. hiddenKeys starts as every tool set key in tool set
         * order, and each key found on the bar is removed from it. Leading, repeated and final
         * separators are dropped: for [SEP, A, SEP, SEP, B, SEP] the result is [A, SEP, B].
         * Components without a TOOL_SET_KEY are skipped.
         */
        DTToolBarConfiguration getConfiguration()
        {
            List<String> visibleKeys = new ArrayList<String>();
            List<String> hiddenKeys = new ArrayList<String>(iToolSet.getKeys());
            boolean wasSeparator = true;
            Iterator<Component> itr = iterator();

            while (itr.hasNext()) {
                Component comp = itr.next();

                if (comp instanceof JComponent) {
                    JComponent proxy = (JComponent)comp;
                    String key = (String)proxy.getClientProperty(TOOL_SET_KEY);

                    if (key == null) {
                        continue;
                    }

                    if (DTToolBarConfiguration.SEPARATOR_KEY.equals(key)) {
                        // wasSeparator starts true, so a separator is kept only after a real item
                        // and only when more components follow.
                        if (!wasSeparator && itr.hasNext()) {
                            visibleKeys.add(key);
                            wasSeparator = true;
                        }
                    } else {
                        wasSeparator = false;
                        visibleKeys.add(key);
                        hiddenKeys.remove(key);
                    }
                }
            }

            int index = visibleKeys.size();

            // We want to ignore leading and trailing separator items.
            if (index > 0 && DTToolBarConfiguration.SEPARATOR_KEY.equals(visibleKeys.get(index - 1))) {
                visibleKeys.remove(--index);
            }

            return new DTToolBarConfiguration(visibleKeys, hiddenKeys);
        }

        /**
         * Places the new proxy just after aPrevKey's proxy, or first when aPrevKey is null. An
         * unknown aPrevKey gives indexFromKey -1 + 1 = 0, which also puts the item first. The new
         * proxy becomes the selection.
         */
        void insertItem(String aKey, String aPrevKey)
        {
            int oldCount = getComponentCount();
            int index = 0;

            if (aPrevKey != null) {
                index = indexFromKey(aPrevKey) + 1;
            }

            JComponent proxy = createProxyComponent(aKey);

            addToLayout(proxy, index);
            setSelectedItem(proxy);

            if (oldCount == 0) {
                DTToolBarCustomizationPanel.this.revalidate();
                DTToolBarCustomizationPanel.this.repaint();
            }

            revalidate();
            repaint();
        }

        void removeItem(String aKey)
        {
            // indexFromKey returns the layout index, so the component is fetched by layout index
            // rather than child index.
            int index = indexFromKey(aKey);

            if (index != -1) {
                Component comp = getComponentAtLayoutIndex(index);

                // Clearing the selection first makes the move and remove actions disable before
                // the component goes.
                if (iSelectedItem == comp) {
                    setSelectedItem(null);
                }

                remove(comp);
                revalidate();
                repaint();
            }
        }

        /**
         * Picks one of three shapes: "Label:" text before the icon when the item shows its label
         * on the bar; icon then label for check boxes and radio buttons; icon alone otherwise.
         * Separators get vertical padding only.
         */
        private JComponent createProxyComponent(String aKey)
        {
            JComponent comp;

            if (DTToolBarConfiguration.SEPARATOR_KEY.equals(aKey)) {
                comp = new ItemProxy(ComponentIcon.SEPARATOR.getIcon());
                comp.setName("Separator");
                comp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            } else {
                DTToolSet.ItemType type = iToolSet.getType(aKey);

                if (iToolSet.includeLabelOnBar(aKey)) {
                    comp = new ItemProxy(iToolSet.getLabel(aKey) + ":", iToolSet.getIcon(aKey));
                } else if (type == DTToolSet.ItemType.CHECK_BOX || type == DTToolSet.ItemType.RADIO_BUTTON) {
                    comp = new ItemProxy(iToolSet.getIcon(aKey), iToolSet.getLabel(aKey));
                } else {
                    comp = new ItemProxy(iToolSet.getIcon(aKey));
                }

                comp.setName(aKey + "Item");
                comp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }

            comp.putClientProperty(TOOL_SET_KEY, aKey);

            return comp;
        }

        /**
         * Scans the children in child order and returns the layout index of the first one tagged
         * aKey, or -1 if none is. With the separator key it finds the first separator.
         */
        private int indexFromKey(String aKey)
        {
            for (int i = 0; i < getComponentCount(); ++i) {
                Component comp = getComponent(i);

                if (comp instanceof JComponent) {
                    if (aKey.equals(((JComponent)comp).getClientProperty(TOOL_SET_KEY))) {
                        return layoutIndexOf(comp);
                    }
                }
            }

            return -1;
        }

        /**
         * Does nothing when the item is already selected. Only the old item is repainted here;
         * callers repaint the bar or the new item themselves.
         */
        void setSelectedItem(JComponent aItem)
        {
            if (iSelectedItem == aItem) {
                return;
            }

            Component oldItem = iSelectedItem;

            iSelectedItem = aItem;

            if (oldItem != null) {
                oldItem.repaint();
            }

            updateSelectionDependentActions();
            ensureSelectionVisible();
        }

        private void ensureSelectionVisible()
        {
            if (iSelectedItem != null) {
                // Deferred so that pending revalidation has placed the item before scrolling. The
                // null check is repeated because the selection may be cleared before this runs.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if (iSelectedItem != null) {
                            fProxyScroller.ensureVisible(iSelectedItem);
                        }
                    }
                });
            }
        }

        /**
         * With 4 items, index 0 disables begin and left and enables right and end; index 3 does
         * the reverse. Remove is enabled whenever something is selected.
         */
        void updateSelectionDependentActions()
        {
            if (iSelectedItem == null) {
                fMoveToBeginAction.setEnabled(false);
                fMoveToLeftAction.setEnabled(false);
                fMoveToRightAction.setEnabled(false);
                fMoveToEndAction.setEnabled(false);
                fRemoveAction.setEnabled(false);
            } else {
                int index = layoutIndexOf(iSelectedItem);
                int count = getComponentCount();

                fMoveToBeginAction.setEnabled(index > 0);
                fMoveToLeftAction.setEnabled(index > 0);
                fMoveToRightAction.setEnabled(index < count - 1);
                fMoveToEndAction.setEnabled(index < count - 1);
                fRemoveAction.setEnabled(true);
            }
        }

        void selectFirst()
        {
            if (getComponentCount() > 0) {
                setSelectedItem((JComponent)getComponentAtLayoutIndex(0));
                repaint();
            }
        }

        /**
         * Without a selection it selects the last item; at index 0 it keeps the current selection.
         */
        void selectPrevious()
        {
            if (iSelectedItem != null) {
                int index = layoutIndexOf(iSelectedItem);

                if (index > 0) {
                    setSelectedItem((JComponent)getComponentAtLayoutIndex(index - 1));
                    repaint();
                }
            } else if (getComponentCount() > 0) {
                setSelectedItem((JComponent)getComponentAtLayoutIndex(getComponentCount() - 1));
                repaint();
            }
        }

        /**
         * Without a selection it selects the first item; at the last index it keeps the current
         * selection.
         */
        void selectNext()
        {
            int count = getComponentCount();

            if (iSelectedItem != null) {
                int index = layoutIndexOf(iSelectedItem);

                if (index < count - 1) {
                    setSelectedItem((JComponent)getComponentAtLayoutIndex(index + 1));
                    repaint();
                }
            } else if (count > 0) {
                setSelectedItem((JComponent)getComponentAtLayoutIndex(0));
                repaint();
            }
        }

        void selectLast()
        {
            int count = getComponentCount();

            if (count > 0) {
                setSelectedItem((JComponent)getComponentAtLayoutIndex(count - 1));
                repaint();
            }
        }

        /**
         * The four move methods keep the same component selected and only refresh button states
         * and scroll it into view after the move.
         */
        void moveSelectedItemToBegin()
        {
            if (iSelectedItem == null) {
                return;
            }

            int index = layoutIndexOf(iSelectedItem);

            if (index > 0) { // Not already at the beginning.
                moveComponent(index, 0);
                updateSelectionDependentActions();
                ensureSelectionVisible();
            }
        }

        void moveSelectedItemToLeft()
        {
            if (iSelectedItem == null) {
                return;
            }

            int index = layoutIndexOf(iSelectedItem);

            if (index > 0) { // Not already at the beginning.
                moveComponent(index, index - 1);
                updateSelectionDependentActions();
                ensureSelectionVisible();
            }
        }

        void moveSelectedItemToRight()
        {
            if (iSelectedItem == null) {
                return;
            }

            int index = layoutIndexOf(iSelectedItem);

            if (index < getComponentCount() - 1) { // Not already at the end.
                moveComponent(index, index + 1);
                updateSelectionDependentActions();
                ensureSelectionVisible();
            }
        }

        void moveSelectedItemToEnd()
        {
            if (iSelectedItem == null) {
                return;
            }

            int index = layoutIndexOf(iSelectedItem);
            int count = getComponentCount();

            if (index < count - 1) {// Not already at the end.
                moveComponent(index, count - 1);
                updateSelectionDependentActions();
                ensureSelectionVisible();
            }
        }

        /**
         * The new separator goes just after the selection, or at the end when nothing is selected,
         * and becomes the selection.
         */
        void addSeparator()
        {
            JComponent proxy = createProxyComponent(DTToolBarConfiguration.SEPARATOR_KEY);

            if (iSelectedItem == null) {
                add(proxy);
            } else {
                addToLayout(proxy, layoutIndexOf(iSelectedItem) + 1);
            }

            setSelectedItem(proxy);
            revalidate();
            repaint();
        }

        /**
         * Removes the selected proxy and unchecks its table row unless it is a separator.
         * setItemShowing changes only the table, so it does not call back into the bar. Selection
         * moves to the item that took the removed item's layout index, clamped to the last item.
         * For example, removing index 2 of 3 selects index 1, and removing the only item leaves no
         * selection.
         */
        void removeSelectedItem()
        {
            if (iSelectedItem != null) {
                int previousIndex = layoutIndexOf(iSelectedItem);

                remove(iSelectedItem);

                // Read after removal; the client property stays on the removed component.
                String key = (String)iSelectedItem.getClientProperty(TOOL_SET_KEY);

                if (!DTToolBarConfiguration.SEPARATOR_KEY.equals(key)) {
                    ((ItemTableModel)fItemTable.getModel()).setItemShowing(key, false);
                }

                int count = getComponentCount();

                if (previousIndex >= count) {
                    previousIndex = count - 1;
                }

                if (previousIndex < 0) {
                    iSelectedItem = null;
                } else {
                    // Assigned directly rather than through setSelectedItem, so no
                    // scroll-into-view is requested.
                    iSelectedItem = (JComponent)getComponentAtLayoutIndex(previousIndex);
                }

                updateSelectionDependentActions();
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Label used for each bar entry. It shows a move cursor, selects itself when pressed, and
     * paints a rollover or selection background under its text and icon.
     */
    private class ItemProxy extends MJLabel implements MouseListener
    {
        private boolean iIsMouseOver;

        ItemProxy(String aLabel, Icon aIcon)
        {
            super(aLabel, aIcon, SwingConstants.CENTER);
            // Puts the text to the left of the icon, matching the "Label:" form.
            setHorizontalTextPosition(SwingConstants.LEFT);
            setIconTextGap(2);
            init();
        }

        ItemProxy(Icon aIcon, String aLabel)
        {
            super(aLabel, aIcon, SwingConstants.CENTER);
            setIconTextGap(2);
            init();
        }

        ItemProxy(Icon aIcon)
        {
            super(aIcon);
            init();
        }

        private void init()
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            addMouseListener(this);
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
            // Proxies receive presses only while they are children of a ToolBarProxy, so this cast
            // holds.
            ToolBarProxy proxy = (ToolBarProxy)getParent();

            proxy.setSelectedItem(this);
            proxy.requestFocusInWindow();
            // setSelectedItem repaints only the previously selected item, so the new one repaints
            // itself here.
            repaint();
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
            // Don't show rollover if over component while dragging.
            if ((e.getModifiersEx() & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK)) == 0) {
                // Rollover is shown only when neither mouse button 1 nor button 2 is held.
                iIsMouseOver = true;
                repaint();
            }
        }

        public void mouseExited(MouseEvent e)
        {
            iIsMouseOver = false;
            repaint();
        }

        public void paint(Graphics g)
        {
            // Rollover colour wins over selection colour; the fill is drawn before super.paint so
            // text and icon appear on top.
            if (iIsMouseOver) {
                g.setColor(ROLLOVER_COLOR);
                g.fillRect(0, 0, getWidth(), getHeight());
            } else if (((ToolBarProxy)getParent()).iSelectedItem == this) {
                g.setColor(SELECTION_COLOR);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            super.paint(g);
        }
    }

    /**
     * Moves focus away from buttons whose action is disabled. It reads the action through
     * getAction, so it only works with buttons built from an Action, as all the buttons here are.
     */
    private class FocusForwarder extends FocusAdapter
    {
        public void focusGained(FocusEvent e)
        {
            // When a button with a disabled action gains focus, pass focus
            // on to the next component in the focus cycle.
            Component comp = e.getComponent();

            if (comp instanceof AbstractButton
                && !((AbstractButton)comp).getAction().isEnabled())
            {
                Container focusRoot = comp.getFocusCycleRootAncestor();
                FocusTraversalPolicy policy = focusRoot.getFocusTraversalPolicy();
                Component next = policy.getComponentAfter(focusRoot, comp);

                if (next != null) {
                    next.requestFocusInWindow();
                } else {
                    // Resolves to the enclosing panel's transferFocus, since FocusAdapter has no
                    // such method, and so moves focus past the panel.
                    transferFocus();
                }
            }
        }
    }

    /**
     * The four selection actions carry only a command key and a component name; they are reached
     * through key bindings, not buttons.
     */
    private class SelectFirstAction extends MJAbstractAction
    {
        private SelectFirstAction()
        {
            putValue(Action.ACTION_COMMAND_KEY, "SelectFirst");
            setComponentName("SelectFirst");
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.selectFirst();
        }
    }

    private class SelectPreviousAction extends MJAbstractAction
    {
        private SelectPreviousAction()
        {
            putValue(Action.ACTION_COMMAND_KEY, "SelectPrevious");
            setComponentName("SelectPrevious");
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.selectPrevious();
        }
    }

    private class SelectNextAction extends MJAbstractAction
    {
        private SelectNextAction()
        {
            putValue(Action.ACTION_COMMAND_KEY, "SelectNext");
            setComponentName("SelectNext");
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.selectNext();
        }
    }

    private class SelectLastAction extends MJAbstractAction
    {
        private SelectLastAction()
        {
            putValue(Action.ACTION_COMMAND_KEY, "SelectLast");
            setComponentName("SelectLast");
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.selectLast();
        }
    }

    /**
     * Icon-only button with a resource tooltip. It starts disabled until
     * updateSelectionDependentActions finds a selection that can move.
     */
    private class MoveToBeginAction extends MJAbstractAction
    {
        private MoveToBeginAction()
        {
            super(null, DTUtilities.createContrastingIcon(MoveIcon.MOVE_BEGIN.getIcon()));
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.MoveItemToBegin"));
            setComponentName("MoveItemToBegin");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.moveSelectedItemToBegin();
        }
    }

    private class MoveToLeftAction extends MJAbstractAction
    {
        private MoveToLeftAction()
        {
            super(null, DTUtilities.createContrastingIcon(MoveIcon.MOVE_LEFT.getIcon()));
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.MoveItemToLeft"));
            setComponentName("MoveItemToLeft");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.moveSelectedItemToLeft();
        }
    }

    private class MoveToRightAction extends MJAbstractAction
    {
        private MoveToRightAction()
        {
            super(null, DTUtilities.createContrastingIcon(MoveIcon.MOVE_RIGHT.getIcon()));
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.MoveItemToRight"));
            setComponentName("MoveItemToRight");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.moveSelectedItemToRight();
        }
    }

    private class MoveToEndAction extends MJAbstractAction
    {
        private MoveToEndAction()
        {
            super(null, DTUtilities.createContrastingIcon(MoveIcon.MOVE_END.getIcon()));
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.MoveItemToEnd"));
            setComponentName("MoveItemToEnd");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.moveSelectedItemToEnd();
        }
    }

    private class AddSeparatorAction extends MJAbstractAction
    {
        private AddSeparatorAction()
        {
            super(null, DTUtilities.createContrastingIcon(new ImageIcon(DTToolBarCustomizationPanel.class.getResource("resources/addseparator.gif"))));
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.AddSeparator"));
            setComponentName("AddSeparator");
            // Starts enabled; selectToolBar disables it when the registry has no toolbars.
            setEnabled(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.addSeparator();
        }
    }

    private class RemoveAction extends MJAbstractAction
    {
        private RemoveAction()
        {
            super(null, CommonIcon.DELETE.getIcon());
            putValue(Action.SHORT_DESCRIPTION, getResourceString("tooltip.RemoveSelectedItem"));
            // "Remove" is the binding name under which the Delete key reaches this action in both
            // action maps.
            putValue(Action.ACTION_COMMAND_KEY, "Remove");
            setComponentName("Remove");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            fToolBarProxy.removeSelectedItem();
        }
    }

    private class RestoreDefaultAction extends MJAbstractAction
    {
        private RestoreDefaultAction()
        {
            // The resource text is the button's visible label. The enabled state is set later by
            // selectToolBar and the proxy listeners.
            super(getResourceString("tooltip.RestoreFactoryControls"));
            setComponentName("RestoreFactoryControls");
        }

        public void actionPerformed(ActionEvent e)
        {
            restoreDefault();
        }
    }

    /**
     * In JTable, the Boolean class gives the check column a check-box renderer and editor, and
     * Icon gives the icon column an icon renderer.
     */
    private static Class[] COLUMN_CLASS = {Boolean.class, Icon.class, String.class};

    /**
     * One row per tool set key, in tool set order. iIsItemShowing is a parallel array marking
     * which keys are visible on the bar.
     */
    private class ItemTableModel extends AbstractTableModel
    {
        DTToolSet iToolSet;
        boolean[] iIsItemShowing;

        /**
         * Empty model: with no array, getRowCount returns 0.
         */
        ItemTableModel()
        {
        }

        ItemTableModel(DTToolSet aToolSet, DTToolBarConfiguration aConfig)
        {
            iToolSet = aToolSet;
            iIsItemShowing = new boolean[aToolSet.getKeys().size()];
            setItemsShowing(aConfig);
        }

        void setConfiguration(DTToolBarConfiguration aConfig)
        {
            // Clears every flag, marks the configuration's visible items and fires a full refresh;
            // the bar is not touched.
            Arrays.fill(iIsItemShowing, false);
            setItemsShowing(aConfig);
            fireTableDataChanged();
        }

        /**
         * Separators have no row and are skipped; visible keys missing from the tool set are
         * ignored.
         */
        private void setItemsShowing(DTToolBarConfiguration aConfig)
        {
            List<String> toolSetKeys = iToolSet.getKeys();
            List<String> itemKeys = aConfig.getVisibleItemKeys();
            Iterator<String> itr = itemKeys.iterator();

            while (itr.hasNext()) {
                String itemKey = itr.next();

                if (DTToolBarConfiguration.SEPARATOR_KEY.equals(itemKey)) {
                    continue;
                }

                int index = toolSetKeys.indexOf(itemKey);

                if (index != -1) {
                    iIsItemShowing[index] = true;
                }
            }
        }

        /**
         * Changes only the flag and the row display, without calling the bar. It is used when the
         * bar itself has already removed the item.
         */
        void setItemShowing(String aItemKey, boolean aIsShowing)
        {
            int index = iToolSet.getKeys().indexOf(aItemKey);

            if (index != -1) {
                iIsItemShowing[index] = aIsShowing;
            }

            fireTableRowsUpdated(index, index);
        }

        public int getRowCount()
        {
            return iIsItemShowing == null ? 0 : iIsItemShowing.length;
        }

        public int getColumnCount()
        {
            return COLUMN_COUNT;
        }

        public String getColumnName(int aIndex)
        {
            return null;
        }

        public Class getColumnClass(int aIndex)
        {
            return COLUMN_CLASS[aIndex];
        }

        public boolean isCellEditable(int aRow, int aCol)
        {
            return aCol == CHECK_COLUMN ? true : false;
        }

        public Object getValueAt(int aRow, int aCol)
        {
            switch (aCol) {
                case CHECK_COLUMN:
                    return iIsItemShowing[aRow];

                case ICON_COLUMN: {
                    String itemKey = iToolSet.getKeys().get(aRow);
                    return iToolSet.getIcon(itemKey);
                }

                case LABEL_COLUMN: {
                    String itemKey = iToolSet.getKeys().get(aRow);
                    // The label text is passed through MJUtilities.exciseMnemonic before display.
                    return MJUtilities.exciseMnemonic(iToolSet.getLabel(itemKey));
                }

                default:
                    return null;
            }
        }

        /**
         * Checking a row inserts its proxy right after the nearest earlier checked row, so the bar
         * follows table order where it can. For example, with rows A, B, C and A and C checked,
         * checking B inserts it after A; with no earlier checked row it goes first. Unchecking
         * removes the proxy. The flag is stored only after the bar is changed.
         */
        public void setValueAt(Object aObj, int aRow, int aCol)
        {
             if (aCol == CHECK_COLUMN) {
                String key = iToolSet.getKeys().get(aRow);

                if ((Boolean)aObj) {
                    String prevKey = null;

                    for (int i = aRow - 1; i >= 0 && prevKey == null; --i) {
                        if (iIsItemShowing[i]) {
                            prevKey = iToolSet.getKeys().get(i);
                        }
                    }

                    fToolBarProxy.insertItem(key, prevKey);
                } else {
                    fToolBarProxy.removeItem(key);
                }

                iIsItemShowing[aRow] = (Boolean)aObj;
                fireTableRowsUpdated(aRow, aRow);
             }
        }
    }
}
