/*
 * Shows an editable MJComboBox in a real frame under Metal and checks its editor, Escape handling,
 * popup width and truncation tips. Each test runs its body on the event dispatch thread, and the
 * previous look and feel is put back after each test.
 */
package com.mathworks.mwswing;

import static com.mathworks.mwswing.SwingTestSupport.onEdt;
import static com.mathworks.mwswing.SwingTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.After;
import org.junit.Test;

public class MJComboBoxTest
{
    /**
     * This is captured when the test instance is built, before show switches to Metal, so
     * closeWindows can restore it.
     */
    private final LookAndFeel fLookAndFeel = UIManager.getLookAndFeel();
    private MJComboBox fCombo;

    private void show(Object... items) throws Exception
    {
        // Metal is installed before the combo is built so that the combo is created with the Metal
        // UI.
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        fCombo = new MJComboBox(items);
        fCombo.setEditable(true);
        // A fixed width of 80 keeps the box narrower than the long items, which the popup-width
        // and tip checks depend on.
        fCombo.setPreferredSize(new Dimension(80, 24));
        JFrame frame = new JFrame();
        frame.getContentPane().setLayout(new FlowLayout());
        frame.getContentPane().add(fCombo);
        frame.pack();
        frame.setVisible(true);
    }

    @After
    public void closeWindows() throws Exception
    {
        SwingTestSupport.disposeWindows();
        UIManager.setLookAndFeel(fLookAndFeel);
    }

    /** MJTextField editor, Escape reverting the selection, popup width and editor columns. */
    @Test
    public void editableComboBox() throws Exception
    {
        onEdt(() -> {
            show("alpha", "beta", "an item much wider than the combo box itself");
            JTextField editor = (JTextField) fCombo.getEditor().getEditorComponent();
            assertTrue(editor instanceof MJTextField);
            assertEquals(9, editor.getColumns());

            fCombo.showPopup();
            // With no width constraint, the popup grows to the widest item and so ends up wider
            // than the 80-pixel box.
            assertTrue(fCombo.getPopupScrollPane().getWidth() > fCombo.getWidth());
            fCombo.setSelectedItem("beta");
            // Escape after selecting beta puts both the selection and the editor text back to
            // alpha, which was selected before.
            editor.dispatchEvent(press(editor, KeyEvent.VK_ESCAPE, 0));
            assertEquals("alpha", fCombo.getSelectedItem());
            assertEquals("alpha", editor.getText());

            fCombo.setConstrainPopupWidth(true);
            fCombo.setPopupVisible(true);
            assertTrue(fCombo.getPopupScrollPane().getWidth() <= fCombo.getWidth());
            fCombo.setPopupVisible(false);

            fCombo.setEditorColumnCount(20);
            // The editor is fetched again because a new column count may bring a new editor
            // component, and that component must still be an MJTextField.
            editor = (JTextField) fCombo.getEditor().getEditorComponent();
            assertTrue(editor instanceof MJTextField);
            assertEquals(20, editor.getColumns());
        });
    }

    /** The editor shows its whole text as a tip only while enabled and truncated. */
    @Test
    public void tipWhenTruncated() throws Exception
    {
        onEdt(() -> {
            show("short", "a text far too long to fit in the editor of the combo box");
            MJTextField editor = (MJTextField) fCombo.getEditor().getEditorComponent();
            // A mouse-moved event at 2,2 inside the editor is the point used for every tip query
            // below.
            MouseEvent at = new MouseEvent(editor, MouseEvent.MOUSE_MOVED, 0, 0, 2, 2, 0, false);
            fCombo.setSelectedIndex(1);
            // Tips are off by default, so even truncated text gives none here.
            assertNull(editor.getToolTipText(at));
            fCombo.setTipWhenTruncatedEnabled(true);
            assertTrue(fCombo.isTipWhenTruncatedEnabled());
            assertEquals(fCombo.getSelectedItem(), editor.getToolTipText(at));
            fCombo.setSelectedIndex(0);
            // The short item fits in the editor, so no tip appears even while tips are enabled.
            assertNull(editor.getToolTipText(at));
        });
    }
}
