package com.mathworks.mwswing.desk;

/**
 * An event of a group. Types: 1 activating, 2 activated, 3 deactivated, 4 docking, 5 docked,
 * 6 undocking, 7 undocked, 8 relocated, 9 resized, 10 opened, 11 closing, 12 closed. The source is
 * the group's DTGroupPropertyProvider, or its title when it has none.
 */
public class DTGroupEvent {
    private final Object fSource;
    private final int fType;
    private Object fData;

    public DTGroupEvent(Object source, int type) {
        fSource = source;
        fType = type;
    }

    public Object getSource() {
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
