package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJPanel;

/**
 * Base of a client component, the twin of DTGroupBase: it keeps its DTClientProperty values as
 * client properties of the component, reported as property changes named by the property, knows
 * the desktop it was added to, and makes the frame it shows in when undocked.
 */
public abstract class DTClientBase extends MJPanel implements DTClientPropertyProvider {

    private Desktop fDesktop;

    /**
     * Null until the component is added to a desktop, and again once it is removed.
     */
    protected Desktop getParentDesktop() {
        return fDesktop;
    }

    protected void setParentDesktop(Desktop parentDesktop) {
        fDesktop = parentDesktop;
    }

    public Object getClientProperty(DTProperty property) {
        return getClientProperty((Object) property);
    }

    public void putClientProperty(DTProperty property, Object value) {
        putClientProperty((Object) property, value);
    }

    /**
     * Makes the frame that shows this client when it is undocked. Subclasses may supply their own.
     */
    public DTSingleClientFrame createFrame(Desktop desktop, String title) {
        return new DTSingleClientFrame(desktop, title);
    }
}
