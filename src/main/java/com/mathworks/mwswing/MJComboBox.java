package com.mathworks.mwswing;

import com.mathworks.mwswing.plaf.MMetalComboBoxUI;
import com.mathworks.mwswing.plaf.MWindowsComboBoxUI;
import com.mathworks.mwswing.plaf.PlafUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * This subclass of <code>JComboBox</code> makes the default editor used with text items
 * an {@link MJTextField}.  As with <code>MJTextField</code>, you can enable & disable the
 * "tip on truncation" feature using the <code>setTipWhenTruncatedEnabled</code> method
 * (in the case of an <code>MJComboBox</code>, this call is applied to the editor
 * component).
 *
 * @see JComboBox
 */
@SuppressWarnings("serial")
public class MJComboBox extends JComboBox
{
    private ListDataListener fModelSafetyListener;
    private boolean fConstrainPopupWidth;
    private BasicComboPopup fPopup;
    private Object fPreviousSelection;
    private static final Border WIDE_BORDER = new EmptyBorder(1, 4, 1, 4);

    /**
     * Installed on the drop down arrow button; forwards mouse events, converted to the
     * coordinates of the source component, to the original listener so that the
     * delegate can later be found and removed again.
     */
    private static class DelegatingMouseListener implements MouseListener
    {
        private final MouseListener fListener;
        private final Component fSource;

        DelegatingMouseListener(final MouseListener listener,
                                final Component source)
        {
            fListener = listener;
            fSource = source;
        }

        public MouseListener getOriginalListener()
        {
            return fListener;
        }

        public void mouseClicked(final MouseEvent event)
        {
            fListener.mouseClicked(convertEvent(event));
        }

        public void mouseEntered(final MouseEvent event)
        {
            fListener.mouseEntered(convertEvent(event));
        }

        public void mouseExited(final MouseEvent event)
        {
            fListener.mouseExited(convertEvent(event));
        }

        public void mousePressed(final MouseEvent event)
        {
            fListener.mousePressed(convertEvent(event));
        }

        public void mouseReleased(final MouseEvent event)
        {
            fListener.mouseReleased(convertEvent(event));
        }

        private MouseEvent convertEvent(final MouseEvent event)
        {
            // convertMouseEvent rewrites the point from the button's coordinates into the combo
            // box's and makes the combo box the event source, so the listener sees the events as
            // if they came from the combo box itself.
            return SwingUtilities.convertMouseEvent((Component) event.getSource(), event, fSource);
        }
    }

    /** Creates an empty {@code MJComboBox}. */
    public MJComboBox()
    {
        doDefaultSetup();
    }

    /**
     * Constructs an MJComboBox that uses the
     * argument model to get its displayed items.
     *
     * @param aModel The model to use.
     */
    public MJComboBox(final ComboBoxModel aModel)
    {
        super(aModel);
        doDefaultSetup();
    }

    /**
     * Constructs an MJComboBox that uses
     * the argument array as the items of the combo box.
     *
     * @param items An array of objects to use with the MJComboBox
     */
    public MJComboBox(final Object[] items)
    {
        super(items);
        doDefaultSetup();
    }

    /**
     * Constructs an MJComboBox that uses
     * the Vector <code>items</code> as the items of the combo box.
     *
     * @param items A Vector containing the items to choose from.
     */
    public MJComboBox(final Vector items)
    {
        super(items);
        doDefaultSetup();
    }

    /**
     * Constructs an <code>MJComboBox</code> that uses
     * the elements of the argument List as the items of the combo box.
     *
     * @param items A List whose elements are to choose from.
     */
    public MJComboBox(final List items)
    {
        // A null list throws here.
        this(items.toArray());
    }

    @Override
    public void updateUI()
    {
        BareSwingDetector.exempt();
        if (PlafUtils.isWindowsLookAndFeel()) {
            setUI(new MWindowsComboBoxUI());
        } else if (PlafUtils.isMetalLookAndFeel()) {
            setUI(new MMetalComboBoxUI());
        } else {
            super.updateUI();
        }
        BareSwingDetector.reinstate();
        if (!(renderer instanceof BasicComboBoxEditor.UIResource) && (renderer instanceof Component)) {
            SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
    }

    @Override
    public synchronized void addMouseListener(final MouseListener listener)
    {
        // The superclass is called even for null; null is only kept off the button.
        super.addMouseListener(listener);

        if (listener == null) {
            return;
        }

        // Only the first JButton child, the arrow button, gets a delegate. Each call adds a new
        // delegate, so adding the same listener twice gives two delegates, and each removal takes
        // away one.
        for (int componentIndex = 0; componentIndex < getComponentCount(); componentIndex++) {
            final Component component = getComponent(componentIndex);
            if (component instanceof JButton) {
                component.addMouseListener(new DelegatingMouseListener(listener, this));
                break;
            }
        }
    }

    @Override
    public synchronized void removeMouseListener(final MouseListener listener)
    {
        super.removeMouseListener(listener);

        if (listener == null) {
            return;
        }

        for (int childIndex = 0; childIndex < getComponentCount(); childIndex++) {
            final Component child = getComponent(childIndex);
            if (child instanceof JButton) {
                removeDelegate(listener, child);
                break;
            }
        }
    }

    /**
     * Removes only the first delegate whose wrapped listener is this exact instance. Identity is
     * compared, not equals.
     */
    private static void removeDelegate(final MouseListener listener,
                                       final Component component)
    {
        final MouseListener[] mouseListeners = component.getMouseListeners();
        for (int listenerIndex = 0, listenerCount = mouseListeners.length; listenerIndex < listenerCount; listenerIndex++) {
            final MouseListener mouseListener = mouseListeners[listenerIndex];
            if (mouseListener instanceof DelegatingMouseListener) {
                if (((DelegatingMouseListener) mouseListener).getOriginalListener() == listener) {
                    component.removeMouseListener(mouseListener);
                    break;
                }
            }
        }
    }

    @Override
    public void setPopupVisible(final boolean aFlag)
    {
        // The popup is cached here so getPopupScrollPane can reach it. It stays null until the
        // popup has been opened at least once through this method.
        final Accessible accessibleChild = getUI().getAccessibleChild(this, 0);
        if (accessibleChild != null && accessibleChild instanceof BasicComboPopup) {
            fPopup = (BasicComboPopup) accessibleChild;
        }
        super.setPopupVisible(aFlag);
    }

    private void doDefaultSetup()
    {
        addSafetyListeners();

        if (PlafUtils.isWindowsLookAndFeel()) {
            // The wide-border renderer is installed only if Windows is the look and feel at
            // construction.
            setRenderer(new CorrectedBorderRenderer());
        }

        // This must run before setEditor below. Its "editor" property listener is what attaches
        // the ESC and focus listeners to the DefaultEditor's component; at this point the box is
        // not yet editable, so the direct registrations inside are skipped.
        correctSelectionBehavior();
        BareSwingDetector.exempt();
        setEditor(new DefaultEditor());
        BareSwingDetector.reinstate();
    }

    /**
     * Sets whether the drop-down list width should be constrained to
     * the width of the JComboBox itself.
     */
    public void setConstrainPopupWidth(final boolean b)
    {
        fConstrainPopupWidth = b;
    }

    /**
     * Get whether the drop-down list width is constrained
     * to be the same width as the JComboBox itself.
     *
     * @see #setConstrainPopupWidth
     */
    public boolean isPopupWidthConstrained()
    {
        return fConstrainPopupWidth;
    }

    /**
     * Sets whether this MJComboBox has tooltips on truncated contents enabled or disabled.
     *
     * @throws UnsupportedOperationException if enabling and the editor component is not an MJTextField
     * @see MJTextField#setTipWhenTruncatedEnabled(boolean)
     */
    public void setTipWhenTruncatedEnabled(final boolean truncatedTooltipEnabled)
    {
        // Disabling on an editor that is not an MJTextField does nothing. Only enabling throws.
        final Component editor = getEditor().getEditorComponent();
        if (editor instanceof MJTextField) {
            ((MJTextField) editor).setTipWhenTruncatedEnabled(truncatedTooltipEnabled);
        } else if (truncatedTooltipEnabled) {
            throw new UnsupportedOperationException("Can't enable tip-when-truncated because the editor component is not an MJTextField");
        }
    }

    /**
     * Returns <code>true</code> if the editor component of this MJComboBox is an
     * MJTextField with 'Tips on truncation' enabled, otherwise returns <code>false</code>.
     *
     * @see #setTipWhenTruncatedEnabled(boolean)
     */
    public boolean isTipWhenTruncatedEnabled()
    {
        final Component editor = getEditor().getEditorComponent();
        return editor instanceof MJTextField && ((MJTextField) editor).isTipWhenTruncatedEnabled();
    }

    /** Sets the column count of the default MJTextField editor. It is 9 by default. */
    public void setEditorColumnCount(final int columns)
    {
        BareSwingDetector.exempt();
        // A new editor replaces the old one, and the "editor" property change moves the ESC and
        // focus listeners onto it.
        setEditor(new DefaultEditor(columns));
        BareSwingDetector.reinstate();
    }

    @Override
    public Dimension getMinimumSize()
    {
        final Dimension result = super.getMinimumSize();

        if (!isMinimumSizeSet()) {
            // Replaces the computed width, larger or smaller, unless setMinimumSize was called.
            result.width = 20; // so that empty MJComboBox does not collapse.
        }
        return result;
    }

    private void addSafetyListeners()
    {
        // The listeners are installed only when threading checks are on. Otherwise
        // fModelSafetyListener stays null, and setModel tests for that.
        if (MJUtilities.threadingChecksEnabled()) {
            fModelSafetyListener = new ModelSafetyListener();
            getModel().addListDataListener(fModelSafetyListener);
            addItemListener(new ItemSafetyListener(this));
            addPropertyChangeListener(new PropertySafetyListener(this));
        }
    }

    /**
     * Reverts the combo box to its previous selection when ESC is pressed
     * while the popup is visible.
     */
    private void correctSelectionBehavior()
    {
        addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuCanceled(final PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeVisible(final PopupMenuEvent e)
            {
                // An editable box records its editor text, which may not be in the model.
                // Otherwise the selected item is recorded.
                if (isEditable() && (editor != null)) {
                    fPreviousSelection = editor.getItem();
                } else {
                    fPreviousSelection = getSelectedItem();
                }
            }
        });

        final KeyAdapter escapeListener = new KeyAdapter()
        {
            @Override
            public void keyPressed(final KeyEvent e)
            {
                // Reverts only while the popup is open. fPreviousSelection is always set by then,
                // because opening the popup fired popupMenuWillBecomeVisible.
                if (isPopupVisible() && (e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
                    if (isEditable() && (editor != null)) {
                        // The editor text is restored first so it agrees with the item reselected
                        // next.
                        editor.setItem(fPreviousSelection);
                    }
                    setSelectedItem(fPreviousSelection);
                }
            }
        };
        addKeyListener(escapeListener);
        if (isEditable() && (editor != null)) {
            editor.getEditorComponent().addKeyListener(escapeListener);
        }

        // Hides the popup when focus is lost and selects all the editor text
        // when focus is regained after a non-temporary loss.
        final FocusAdapter focusListener = new FocusAdapter()
        {
            private boolean iLostTemporarily;

            @Override
            public void focusLost(final FocusEvent e)
            {
                // Remembers whether the latest loss was temporary. The flag starts false, so the
                // first focus gain always selects all.
                iLostTemporarily = e.isTemporary();
                if (isPopupVisible()) {
                    hidePopup();
                }
            }

            @Override
            public void focusGained(final FocusEvent e)
            {
                if (!iLostTemporarily) {
                    editor.selectAll();
                }
            }
        };
        if (isEditable() && (editor != null)) {
            editor.getEditorComponent().addFocusListener(focusListener);
        }

        // Listen for property change events to the editor.
        // When the editor changes we need to register AND deregister
        // key and focus listeners
        addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent evt)
            {
                // The listeners follow the editor. When the editor is replaced, the old component
                // is detached and the new one attached, whether or not the box is editable.
                if ("editor".equals(evt.getPropertyName())) {
                    ComboBoxEditor editor = (ComboBoxEditor) evt.getOldValue();
                    if (editor != null) {
                        editor.getEditorComponent().removeKeyListener(escapeListener);
                        editor.getEditorComponent().removeFocusListener(focusListener);
                    }
                    editor = (ComboBoxEditor) evt.getNewValue();
                    if (editor != null) {
                        editor.getEditorComponent().addKeyListener(escapeListener);
                        editor.getEditorComponent().addFocusListener(focusListener);
                    }
                }
            }
        });
    }

    /**
     * When setEditable(true) is called and the accessible name of the internal editor
     * is <code>null</code>, the accessible name of this component is transferred to the editor.
     *
     * @param b boolean value indicating if this component should be editable
     * @see JComboBox#setEditable(boolean)
     */
    @Override
    public void setEditable(final boolean b)
    {
        super.setEditable(b);

        if (b) {
            // The combo box's accessible name is copied only if the editor has none, so a name
            // already set on the editor is kept.
            final AccessibleContext editorContext = getEditor().getEditorComponent().getAccessibleContext();
            if (editorContext.getAccessibleName() == null) {
                editorContext.setAccessibleName(this.getAccessibleContext().getAccessibleName());
            }
        }
    }

    @Override
    public void setModel(final ComboBoxModel aModel)
    {
        // The safety listener moves to the new model before the swap. With checks on, a null model
        // throws here.
        if (fModelSafetyListener != null) {
            getModel().removeListDataListener(fModelSafetyListener);
            aModel.addListDataListener(fModelSafetyListener);
        }
        super.setModel(aModel);
    }

    private class ModelSafetyListener implements ListDataListener
    {
        public void intervalAdded(final ListDataEvent e)
        {
            // The thread is asserted only while showing, so a model not on screen may change on
            // any thread.
            if (isShowing()) {
                MJUtilities.assertIsEventThread();
            }
        }

        public void intervalRemoved(final ListDataEvent e)
        {
            if (isShowing()) {
                MJUtilities.assertIsEventThread();
            }
        }

        public void contentsChanged(final ListDataEvent e)
        {
            if (isShowing()) {
                MJUtilities.assertIsEventThread();
            }
        }
    }

    private static class CorrectedBorderRenderer extends BasicComboBoxRenderer
    {
        CorrectedBorderRenderer()
        {
            super();
            // noFocusBorder is the inherited unfocused cell border. Here it becomes 1 pixel top
            // and bottom and 4 pixels left and right.
            noFocusBorder = WIDE_BORDER;
            setBorder(noFocusBorder);
        }
    }

    private static class DefaultEditor extends BasicComboBoxEditor
    {
        DefaultEditor(final int textColumns)
        {
            // Replaces the inherited editor field with a text field; the border then depends on
            // the look and feel.
            editor = new BorderTextField("", textColumns);
            if (PlafUtils.isPlasticLookAndFeel()) {
                editor.setBorder(UIManager.getBorder("ComboBox.editorBorder")); // NOI18N
            } else if (PlafUtils.isWindowsLookAndFeel()) {
                editor.setBorder(WIDE_BORDER);
            }
        }

        DefaultEditor()
        {
            // The default width is 9 columns.
            this(9);
        }

        private static class BorderTextField extends MJTextField
        {
            BorderTextField(final String s, final int columns)
            {
                super(s, columns);
            }

            @Override
            public void setText(final String s)
            {
                // setText replaces the whole document, firing remove and insert events and moving
                // the caret. When the text is equal, skipping the call keeps the caret and the
                // selection.
                if (getText().equals(s)) {
                    return;
                }
                super.setText(s);
            }
        }
    }

    JScrollPane getPopupScrollPane()
    {
        if (fPopup != null && isPopupVisible()) {
            // The popup's first child is expected to be its scroll pane. The result is null when
            // the popup is not visible or was never opened through setPopupVisible.
            final Component comp = fPopup.getComponent(0);
            if (comp instanceof JScrollPane) {
                return (JScrollPane) comp;
            }
        }
        return null;
    }
}
