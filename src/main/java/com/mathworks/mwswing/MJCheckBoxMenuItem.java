package com.mathworks.mwswing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * The check box menu item class to use in place of <code>JCheckBoxMenuItem</code>.
 * With an {@link MJAbstractAction} its selection follows the action's "checked" state, and a
 * change made here is passed to the action.
 */
public class MJCheckBoxMenuItem extends JCheckBoxMenuItem
{
    public MJCheckBoxMenuItem(Action action)
    {
        super(action);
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
