package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * The frame class to use in place of <code>JFrame</code>.
 */
public class MJFrame extends JFrame
{
    /**
     * @return the frame that holds the component, found as {@link MJAbstractAction#getFrame} finds
     *         it for an event from the component; <code>null</code> if there is none
     */
    public static Frame getFrame(Component component)
    {
        return MJAbstractAction.getFrame(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, null));
    }
}
