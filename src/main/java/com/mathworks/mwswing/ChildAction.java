package com.mathworks.mwswing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that wraps a parent action: it performs the parent's work, follows its enabled and
 * selected state, and reads every value it has not set itself from the parent. Putting
 * {@link #NULL_VALUE} under a key hides the parent's value for that key.
 */
public class ChildAction extends MJAbstractAction
{
    /** Stored under a key to make {@link #getValue} return null there instead of the parent's value. */
    public static final Object NULL_VALUE = new Object();

    private Action fParent;

    private final PropertyChangeListener fParentListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            // A value set on the child hides the parent's changes to it.
            String key = event.getPropertyName();
            if (key == null || !hasLocalValue(key)) {
                firePropertyChange(key, event.getOldValue(), event.getNewValue());
            }
        }
    };

    public ChildAction(Action parent)
    {
        setParent(parent);
    }

    /**
     * Replaces the parent. <code>null</code> detaches the child from its parent, so the parent no
     * longer holds on to it.
     */
    public void setParent(Action parent)
    {
        if (fParent != null) {
            fParent.removePropertyChangeListener(fParentListener);
        }
        fParent = parent;
        if (parent != null) {
            parent.addPropertyChangeListener(fParentListener);
        }
    }

    @Override
    public Object getValue(String key)
    {
        Object value = fParent == null || hasLocalValue(key) ? super.getValue(key) : fParent.getValue(key);
        return value == NULL_VALUE ? null : value;
    }

    private boolean hasLocalValue(String key)
    {
        // AbstractAction answers "enabled" from its own field; here the parent's state counts.
        return !"enabled".equals(key) && super.getValue(key) != null;
    }

    @Override
    protected void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        super.firePropertyChange(name, oldValue == NULL_VALUE ? null : oldValue,
                                 newValue == NULL_VALUE ? null : newValue);
    }

    @Override
    public boolean isEnabled()
    {
        return fParent != null ? fParent.isEnabled() : super.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (fParent != null) {
            fParent.setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

    @Override
    public boolean isSelected()
    {
        return fParent instanceof MJAbstractAction ? ((MJAbstractAction) fParent).isSelected() : super.isSelected();
    }

    @Override
    public void setSelected(boolean selected)
    {
        if (fParent instanceof MJAbstractAction) {
            ((MJAbstractAction) fParent).setSelected(selected);
        } else {
            super.setSelected(selected);
        }
    }

    /** Performs the parent's action; does nothing once detached. */
    public void actionPerformed(ActionEvent event)
    {
        if (fParent != null) {
            fParent.actionPerformed(event);
        }
    }
}
