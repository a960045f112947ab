package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * The frame class to use in place of <code>JFrame</code>.
 */
public class MJFrame extends JFrame
{
    /**
     * @return the frame that holds the component: the walk goes up through the parents, from a
     *         popup menu to its invoker and from a window to its owner; <code>null</code> if
     *         there is none
     */
    public static Frame getFrame(Component component)
    {
        while (component != null && !(component instanceof Frame)) {
            component = (component instanceof JPopupMenu)
                    ? ((JPopupMenu) component).getInvoker() : component.getParent();
        }
        return (Frame) component;
    }
}
