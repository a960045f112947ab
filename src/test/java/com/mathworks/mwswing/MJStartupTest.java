/*
 * Checks that one call of MJStartup.init sets the Plastic3D look with a JGoodiesTheme. It also
 * checks that a two-stroke accelerator sequence then runs its action and keeps both strokes from
 * the focused field's own key listener. Both presses are sent inside the same event-thread task
 * that calls init, so the assertions after onEdt see the final counts.
 */
package com.mathworks.mwswing;

import static com.mathworks.mwswing.SwingTestSupport.onEdt;
import static com.mathworks.mwswing.SwingTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.junit.Test;

public class MJStartupTest
{
    /** On X11 the Plastic3D look with JGoodiesTheme, and the global key dispatcher. */
    @Test
    public void initSetsLookAndFeelAndInstallsKeyDispatcher() throws Exception
    {
        // Slot 0 counts runs of the sequence action and slot 1 counts presses that reach the
        // field's KeyListener; an array lets the anonymous classes change them.
        int[] counts = new int[2];
        JTextField field = new JTextField();
        MJAbstractAction action = new MJAbstractAction("seq")
        {
            public void actionPerformed(ActionEvent e)
            {
                counts[0]++;
            }
        };
        // Ctrl+X then Ctrl+S; the action goes only into the field's ActionMap under "seq", with no
        // InputMap entry, so nothing but the sequence handling can run it.
        action.setAcceleratorSequence(new KeyStroke[]{ KeyStroke.getKeyStroke("ctrl X"), KeyStroke.getKeyStroke("ctrl S") });
        field.getActionMap().put("seq", action);
        field.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                counts[1]++;
            }
        });
        // init runs before the presses in the same task, so the dispatcher it installs is already
        // in place when they are dispatched.
        onEdt(() -> {
            MJStartup.init();
            // Key events sent to a component pass the focus manager's dispatchers first.
            field.dispatchEvent(press(field, KeyEvent.VK_X, InputEvent.CTRL_MASK));
            field.dispatchEvent(press(field, KeyEvent.VK_S, InputEvent.CTRL_MASK));
        });
        assertTrue(UIManager.getLookAndFeel() instanceof Plastic3DLookAndFeel);
        assertTrue(PlasticLookAndFeel.getPlasticTheme() instanceof JGoodiesTheme);
        // One run for the pair of strokes, not one per stroke.
        assertEquals(1, counts[0]);
        assertEquals("the strokes of the sequence are kept from the field", 0, counts[1]);
    }
}
