package com.mathworks.mwswing.desk;

import java.awt.Component;

/**
 * An event of a client. Types: 1 activating, 2 activated, 3 deactivated, 4 docking, 5 docked,
 * 6 undocking, 7 undocked, 8 relocated, 9 resized, 10 opened, 11 closing, 12 closed. The source is
 * the client component, which is null for a client not created yet.
 */
public class DTClientEvent {
    private final Component fSource;
    private final int fType;
    private Object fData;

    public DTClientEvent(Component source, int type) {
        fSource = source;
        fType = type;
    }

    public Component getSource() {
        return fSource;
    }

    public int getType() {
        return fType;
    }

    /**
     * @return the event's data: for closing, the DTCloseReplyListener to answer a deferred close
     */
    public Object getData() {
        return fData;
    }

    public void setData(Object data) {
        fData = data;
    }
}
