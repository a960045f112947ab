/*
 * Tests how a ChildAction follows a parent MJAbstractAction: inherited values and their change
 * events, local overrides, shared enabled and selected state, forwarded actionPerformed calls, and
 * what stops once the child is detached.
 */
package com.mathworks.mwswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.junit.Test;

public class ChildActionTest
{
    /** Values come from the parent unless set on the child, NULL_VALUE hides one; detached, the child is inert. */
    @Test
    public void followsParentUntilDetached()
    {
        // One list records both the child's property events and the parent's invocations, so the
        // order of its entries shows what was forwarded.
        List<String> log = new ArrayList<String>();
        MJAbstractAction parent = new MJAbstractAction("Parent")
        {
            public void actionPerformed(ActionEvent e)
            {
                log.add("performed");
            }
        };
        parent.setAccelerator(KeyStroke.getKeyStroke("ctrl U"));
        ChildAction child = new ChildAction(parent);
        // The listener is added after construction, so only later changes are logged.
        child.addPropertyChangeListener(e -> log.add(e.getPropertyName() + "=" + e.getNewValue()));
        assertEquals("Parent", child.getName());
        child.setName("Child");
        parent.setName("Renamed");
        assertEquals("Child", child.getName());
        // Once the child has its own name, a rename of the parent is neither read nor reported to
        // the child's listeners.
        assertFalse(log.contains("Name=Renamed"));
        // NULL_VALUE masks the parent's accelerator with an explicit null, and the listener
        // receives null as the new value.
        child.putValue(Action.ACCELERATOR_KEY, ChildAction.NULL_VALUE);
        assertNull(child.getValue(Action.ACCELERATOR_KEY));
        assertTrue(log.contains("AcceleratorKey=null"));

        log.clear();
        parent.setEnabled(false);
        assertFalse(child.isEnabled());
        child.setSelected(true);
        assertTrue(parent.isSelected());
        child.actionPerformed(null);
        // Expected order: the parent's disabling reaches the child's listener, then the child's
        // selection arrives under the name checked, and last the parent's actionPerformed runs.
        assertEquals("[enabled=false, checked=true, performed]", log.toString());

        log.clear();
        // With no parent, enabling the parent fires nothing on the child, and actionPerformed does
        // nothing.
        child.setParent(null);
        parent.setEnabled(true);
        child.actionPerformed(null);
        assertTrue(log.isEmpty());
    }
}
