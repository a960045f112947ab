/*
 * Tests the shared text context menu: its Cut, Copy and Paste items are enabled according to the
 * field's selection, its editability and the clipboard, and each item acts on the field. The field
 * is first shown in a frame and focused, and the test waits for focus; all later steps run on the
 * event thread. assertEnabled shows the menu on the field and then compares the enabled state of
 * the three items.
 */
package com.mathworks.mwswing.text;

import static com.mathworks.mwswing.SwingTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.mwswing.SwingTestSupport;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Test;

public class TextContextMenuTest
{
    /**
     * The same shared menu is returned to every caller, so state left by one show can carry into
     * the next.
     */
    private final TextContextMenu fMenu = TextContextMenu.getSharedInstance();
    private final JTextField fField = new JTextField("hello world", 20);

    @After
    public void closeWindows() throws Exception
    {
        SwingTestSupport.disposeWindows();
    }

    private void assertEnabled(boolean cut, boolean copy, boolean paste)
    {
        // The menu is shown before the items are read, since the test expects their states to
        // match the field at that moment.
        fMenu.show(fField, 0, 0);
        assertTrue(fMenu.isVisible());
        assertEquals(cut, fMenu.fCutItem.isEnabled());
        assertEquals(copy, fMenu.fCopyItem.isEnabled());
        assertEquals(paste, fMenu.fPasteItem.isEnabled());
    }

    /** The items are enabled by selection, editability and clipboard, and do their work. */
    @Test
    public void cutCopyPasteSelectAll() throws Exception
    {
        onEdt(() -> {
            JFrame frame = new JFrame();
            frame.add(fField);
            frame.pack();
            frame.setVisible(true);
            fField.requestFocus();
        });
        // The items act on the text component that last had the focus.
        for (int i = 0; i < 100 && !fField.isFocusOwner(); i++) {
            // Waits up to 100 × 50 ms, about five seconds, for the field to gain focus.
            Thread.sleep(50);
        }
        onEdt(() -> {
            assertEquals(KeyStroke.getKeyStroke("ctrl X"), fMenu.fCutItem.getAccelerator());
            // Putting "x" on the clipboard makes Paste enabled.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x"), null);
            fField.select(0, 5);
            assertEnabled(true, true, true);
            // Copy replaces "x" with the selected "hello"; Cut then removes "hello" from the
            // field.
            fMenu.fCopyItem.doClick();
            assertEquals("hello", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            fMenu.fCutItem.doClick();
            assertEquals(" world", fField.getText());

            // Caret 6 is the end of " world", with nothing selected, so only Paste is enabled.
            fField.setCaretPosition(6);
            assertEnabled(false, false, true);
            fMenu.fPasteItem.doClick();
            assertEquals(" worldhello", fField.getText());
            ((JMenuItem) fMenu.getComponent(3)).doClick();
            assertEquals(" worldhello", fField.getSelectedText());

            // A read-only field allows only Copy.
            fField.setEditable(false);
            assertEnabled(false, true, false);
            fMenu.setVisible(false);
            // A plain panel is not a text component, so the menu stays hidden.
            fMenu.show(new JPanel(), 0, 0);
            assertFalse("not shown for other components", fMenu.isVisible());
        });
    }
}
