package com.mathworks.mwswing.binding;

/**
 * Base of the objects of the key-binding framework that have a unique ID and a display name.
 */
public abstract class AbstractNamedUniqueID {
    private final String fID;
    private final String fName;

    protected AbstractNamedUniqueID(String id, String name) {
        fID = id;
        fName = name;
    }

    public String getID() {
        return fID;
    }

    public String getName() {
        return fName;
    }

    @Override
    public String toString() {
        return fID;
    }
}
