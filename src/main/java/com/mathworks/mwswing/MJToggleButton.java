package com.mathworks.mwswing;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * The toggle button class to use in place of <code>JToggleButton</code>.
 * With an {@link MJAbstractAction} its selection follows the action's "checked" state, and a
 * change made here is passed to the action.
 */
public class MJToggleButton extends JToggleButton
{
    public MJToggleButton(Action action)
    {
        super(action);
    }

    /**
     * Sets whether the button takes part in focus traversal and can take the focus. Buttons added
     * to an {@link MJToolBar} start without it.
     */
    public void setFocusTraversable(boolean traversable)
    {
        setFocusable(traversable);
    }

    @Override
    public void setAction(Action action)
    {
        ActionUtils.setSelectingAction(this, action, super::setAction);
    }

    @Override
    protected void actionPropertyChanged(Action action, String propertyName)
    {
        super.actionPropertyChanged(action, propertyName);
        ActionUtils.selectFromAction(this, action, propertyName);
    }
}
