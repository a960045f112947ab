/*
 * Every operation declared here returns void, so a call made off the event dispatch thread can be
 * queued and hand control back to its caller before the Desktop work runs. There is no result to
 * wait for. Each method added here needs a Desktop method with the same name and parameter types
 * for the proxy to bind to.
 */
package com.mathworks.mwswing.desk;

import java.awt.Dimension;

/**
 * The Desktop methods marked with DeferredFacadeMethod. Desktop.DeferredFacadeProxy binds each of
 * these to the Desktop method of the same name and parameter types, and runs it on the event
 * dispatch thread: at once on it, or later from any other thread.
 */
public interface DeferredDesktopFacade {
    /**
     * Called off the event dispatch thread, this returns before the occupant is brought to the
     * front, so the caller cannot rely on seeing the change right after the call.
     */
    void toFront(DTOccupant occupant, DTContainer.Scope scope);
    void setClientSelected(DTClient dtClient, boolean selected);
    void setClientDocked(DTClient dtClient, boolean docked);
    void setClientMinimized(DTClient dtClient, boolean minimized, int edge);
    void setClientMaximized(DTClient dtClient, boolean maximized);
    void closeClient(DTClient dtClient);
    void closeGroup(DTGroup group, boolean dockedOnly, boolean prompt);
    void removeGroup(DTGroup group, boolean force);
    void setGroupMinimized(DTGroup group, boolean minimized, int edge);
    void setGroupMaximized(DTGroup group, boolean maximized);
    void setGroupLocation(DTGroup group, DTLocation newLocation);
    void setDocumentArrangement(DTGroup group, int arrangement, Dimension tiledDimension);
    void cascadeDockedDocuments(DTGroup group);
    void minimizeDockedDocuments(DTGroup group);
    void setDocumentColumnWidths(DTGroup group, float[] widths);
    void setDocumentRowHeights(DTGroup group, float[] heights);
    void setDocumentColumnSpan(DTGroup group, int row, int column, int span);
    void setDocumentRowSpan(DTGroup group, int row, int column, int span);
    void setDocumentBarPosition(DTGroup group, int position);
    void restoreLayoutByIndex(int index);
    void addGroupAndNotify(DTGroup group);
    void addClient(DTClient dtClient, boolean showing, DTLocation location, boolean select);
    void removeClient(DTClient dtClient);
    /**
     * The two setClientShowing overloads differ only by the trailing hidden flag. Since the proxy
     * matches by parameter types, each overload binds to its own Desktop counterpart.
     */
    void setClientShowing(DTClient dtClient, boolean showing, DTLocation location, boolean select);
    void setClientShowing(DTClient dtClient, boolean showing, DTLocation location, boolean select, boolean hidden);
    void setClientLocation(DTClient dtClient, DTLocation newLocation);
    void setGroupShowing(DTGroup group, boolean showing, DTLocation location, boolean select);
    void setGroupDocked(DTGroup group, boolean docked);
}
