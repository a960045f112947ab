package com.mathworks.mwswing.desk;

import java.awt.Component;

/**
 * A container of occupants in the desktop: a document container, one of its panes, an internal
 * frame or a nesting container. A DTLocation names the container its occupant sits in.
 */
public interface DTContainer {

    /**
     * How far toFront raises an occupant: within its frame, within its group, or within its nest.
     */
    enum Scope { FRAME, GROUP, NEST }

    void add(DTOccupant occupant, DTLocation location);

    void remove(DTOccupant occupant);

    /**
     * @param inside whether to step among the container's own children only
     * @return the selectable after the given one, or null if there is none
     */
    DTSelectable getNext(DTSelectable selectable, boolean inside);

    DTSelectable getPrevious(DTSelectable selectable, boolean inside);

    void replaceChild(Component oldChild, Component newChild);

    void toFront(DTOccupant occupant, Scope scope);

    boolean canMoveWithKeys(DTOccupant occupant);

    void startKeyMove(DTOccupant occupant);

    boolean canResizeWithKeys(DTOccupant occupant);

    void startKeyResize(DTOccupant occupant);
}
