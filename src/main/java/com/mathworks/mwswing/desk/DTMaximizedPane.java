package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJPanel;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.util.TooManyListenersException;

import javax.swing.UIManager;

/**
 * Shows at most one document at a time, filling the pane. Other clients are added as children but
 * kept hidden until they are brought to the front.
 */
class DTMaximizedPane extends MJPanel implements DTContainer, DTDropTarget
{
    private DTDocumentContainer fDocumentContainer;
    private DTClient fMaximizedDocument;
    //
    // Avoid showing maximized documents while documents are being restored.
    //
    private boolean fRestoringDocuments;

    private DropTarget fDropTarget;

    DTMaximizedPane(DTDocumentContainer aDocumentContainer)
    {
        super();
        // Null layout; doLayout sizes the maximized children itself.
        setLayout(null);
        fDocumentContainer = aDocumentContainer;
        setBackground(UIManager.getColor("control").darker());
    }

    public void add(DTOccupant aOccupant, DTLocation aLocation)
    {
        // Only clients are accepted. With assertions disabled, anything else fails on the cast
        // that follows.
        assert (aOccupant instanceof DTClient);
        DTClient client = (DTClient) aOccupant;

        // Hide before showing the new client; hide also clears fMaximizedDocument.
        if (fMaximizedDocument != null)
        {
            //
            // We're being maximized. Hide the old document.
            //
            hide(fMaximizedDocument);
        }

        client.getInternalFrame().setTitleBarVisible(fDocumentContainer.showTitleWhenMaximized());
        add(client.getInternalFrame());

        // The location is reattached to the document container's frame and the container itself
        // rather than to this pane.
        DTLocation location = client.getLastFloatingInLocation();
        if (location == null) {
            //
            // Last floating location is null. Use a default floating location.
            //
            location = DTLocation.createInternal(DTLocation.UNSPECIFIED, DTLocation.UNSPECIFIED);
        }
        location.setFrame(fDocumentContainer.getFrame());
        location.setContainer(fDocumentContainer);
        client.setLocation(location);

        client.locationChanged();

        // While restoring, the new client stays hidden. Because the previous one was hidden above,
        // no document is maximized until one is shown later.
        if (fRestoringDocuments)
        {
            //
            // Just hide the maximized document until all documents have been restored.
            //
            hide(client);
        }
        else
        {
            show(client);
        }
    }

    public void remove(DTOccupant aOccupant)
    {
        assert (aOccupant instanceof DTClient);

        DTClient client = (DTClient) aOccupant;
        // Read before the frame is removed. Selection passes to another document only if the
        // removed client was selected and is closing.
        boolean selected = client.isSelected();
        remove(client.getInternalFrame());
        // add may have hidden the title bar, so it is turned back on when the client leaves the
        // pane.
        client.getInternalFrame().setTitleBarVisible(true);

        if (client == fMaximizedDocument)
        {
            //
            // We're removing the maximized frame. Show the most recently selected document,
            // or take focus ourselves and redraw.
            //
            fMaximizedDocument = fDocumentContainer.getMostRecentlySelected();

            if (fMaximizedDocument != null)
            {
                show(fMaximizedDocument);

                if (selected && client.isClosing())
                {
                    //
                    // Client is closing. Select the most recently selected frame.
                    //
                    fMaximizedDocument.setSelected(true);
                }
            }
            else
            {
                if (selected && client.isClosing())
                {
                    requestFocus();
                }

                //
                // No more children. Update.
                //
                revalidate();
                repaint();
            }
        }
        else
        {
            //
            // This client wasn't the maximized client, so it was hidden; make it visible
            // once again.
            //
            client.getInternalFrame().setVisible(true);

            if (client.treatAsHeavyweight())
            {
                //
                // Pull up canvases, if we have any.
                //
                setCanvasVisible(client.getInternalFrame(), true);
            }
        }

        //
        // Make sure the client loses its maximized state.
        //
        DTFloatingLocation
            location =
            (DTFloatingLocation) client.getLocation();
        if (location.isMaximized())
        {
            location.setMaximized(false);

            //
            // Restore the bounds from before maximizing.
            //
            location.setFrameBounds(location.getRestoreBounds());
        }
    }

    //
    // Next is the maximized document (if not selected already) when traversing intrachildren,
    // or nothing
    //
    public DTSelectable getNext(DTSelectable aSelectable, boolean aIntraChildren)
    {
        // Only the maximized document can be reached, and only when traversing within children.
        return (aIntraChildren && aSelectable != fMaximizedDocument) ? fMaximizedDocument : null;
    }

    //
    // Previous is the maximized document (if not selected already) when traversing
    // intrachildren, or nothing
    //
    public DTSelectable getPrevious(DTSelectable aSelectable, boolean aIntraChildren)
    {
        return (aIntraChildren && aSelectable != fMaximizedDocument) ? fMaximizedDocument : null;
    }

    //
    // Ignore.
    //
    public void replaceChild(Component aPrevious, Component aNext)
    {}

    public void toFront(DTOccupant aOccupant, Scope aScope)
    {
        assert (aOccupant instanceof DTClient);

        DTClient client = (DTClient) aOccupant;

        if (client == fMaximizedDocument)
        {
            //
            // Already maximized.
            //
            return;
        }

        if (fMaximizedDocument != null)
        {
            // A GROUP-scoped request never displaces a maximized document from another group, and
            // in that case the client is not shown.
            if (aScope == Scope.GROUP && fMaximizedDocument.getGroup() != client.getGroup())
            {
                return;
            }

            fMaximizedDocument.setSelected(false);
            hide(fMaximizedDocument);
        }

        show(client);
    }

    public boolean canMoveWithKeys(DTOccupant aOccupant)
    {
        return false;
    }

    public void startKeyMove(DTOccupant aOccupant)
    {}

    public boolean canResizeWithKeys(DTOccupant aOccupant)
    {
        return false;
    }

    public void startKeyResize(DTOccupant aOccupant)
    {}

    DTClient getMaximizedDocument()
    {
        return fMaximizedDocument;
    }

    @Override
    public void removeAll()
    {
        //
        // Restore the children to their original values.
        //
        int componentCount = getComponentCount();
        // Every child is assumed to be a DTClientFrame; any other component throws
        // ClassCastException.
        for (int i = 0; i < componentCount; ++i)
        {
            Component component = getComponent(i);

            component.setVisible(true);

            DTClientFrame frame = (DTClientFrame) component;
            DTClient client = frame.getClient();
            if (client.treatAsHeavyweight())
            {
                setCanvasVisible(client.getInternalFrame(), true);
            }

            frame.setTitleBarVisible(true);

            //
            // Make sure the client loses its maximized state.
            //
            DTFloatingLocation
                location =
                (DTFloatingLocation) client.getLocation();
            if (location.isMaximized())
            {
                location.setMaximized(false);

                //
                // Restore the bounds from before maximizing.
                //
                location.setFrameBounds(location.getRestoreBounds());
            }
        }

        // Cleared before the children are detached so no stale reference remains.
        fMaximizedDocument = null;

        super.removeAll();
    }

    /**
     * While set, add keeps new clients hidden. endRestore only clears the flag and shows nothing
     * itself.
     */
    void beginRestore()
    {
        fRestoringDocuments = true;
    }

    void endRestore()
    {
        fRestoringDocuments = false;
    }

    private void show(DTClient aDocument)
    {
        aDocument.getInternalFrame().setVisible(true);

        if (aDocument.treatAsHeavyweight())
        {
            //
            // Pull up canvases, if we have any.
            //
            setCanvasVisible(aDocument.getInternalFrame(), true);
        }

        DTFloatingLocation
            location =
            (DTFloatingLocation) aDocument.getLocation();

        // The maximized bounds equal the pane's size at origin, for example (0,0,800,600) for an
        // 800x600 pane.
        location.setMaximized(true);
        location.setFrameBounds(0, 0, getWidth(), getHeight());
        aDocument.getSelectAction().setSelected(true);
        // Assigned last, so a hide call on an earlier document cannot clear it.
        fMaximizedDocument = aDocument;
    }

    private void hide(DTClient aDocument)
    {
        aDocument.getInternalFrame().setVisible(false);

        if (aDocument.treatAsHeavyweight())
        {
            setCanvasVisible(aDocument.getInternalFrame(), false);
        }

        aDocument.getSelectAction().setSelected(false);

        // Hiding a document that is not the maximized one leaves fMaximizedDocument unchanged.
        if (aDocument == fMaximizedDocument)
        {
            //
            // No document is shown maximized any more.
            //
            fMaximizedDocument = null;
        }
    }

    /**
     * Depth-first search that stops at the first Canvas found, so at most one canvas per subtree
     * is toggled.
     */
    private boolean setCanvasVisible(Component aComponent, boolean aIsVisible)
    {
        if (aComponent instanceof Canvas)
        {
            aComponent.setVisible(aIsVisible);

            //
            // Will have only one.
            //
            return true;
        }

        if (aComponent instanceof Container)
        {
            int componentCount = ((Container)aComponent).getComponentCount();
            for (int i = 0; i < componentCount; ++i)
            {
                if (setCanvasVisible(((Container)aComponent).getComponent(i), aIsVisible))
                {
                    //
                    // If we return true, we found what we wanted and can abort traversal.
                    //
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void doLayout()
    {
        //
        // for each maximized child, layout at 0, 0, w, h
        //
        int componentCount = getComponentCount();

        // Only maximized children are laid out; hidden children keep their bounds.
        for (int i = 0; i < componentCount; ++i)
        {
            DTClientFrame component = (DTClientFrame) getComponent(i);

            DTLocation location = component.getClient().getLocation();
            if (location.isMaximized())
            {
                //
                // Sync up with size of container.
                //
                component.setBounds(0, 0, getWidth(), getHeight());
                // Keeps the stored location in step with the pane size. Listeners are notified
                // only if the size actually changed.
                location.setFrameBounds(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * @return the DTLocation for aDragged if aDragged is dropped at the specified location.
     */
    public DTLocation getDropLocation(Object aDragged,
                                      int aX,
                                      int aY,
                                      DTLocation aCurrentLocation)
    {
        //
        // Anything dropped within this pane becomes maximized.
        //
        DTFloatingLocation location = null;
        // Coordinates are in this pane's space. A point outside the pane returns null, meaning no
        // drop here.
        if (contains(aX, aY))
        {
            // The current location object is reused and marked maximized in place, so the caller's
            // instance is modified.
            if (aCurrentLocation instanceof DTFloatingLocation &&
                !aCurrentLocation.isExternal())
            {
                //
                // Current location is valid.
                //
                location = (DTFloatingLocation) aCurrentLocation;
            }
            else
            {
                //
                // Otherwise create a new internal floating location.
                //
                location = new DTFloatingLocation(false);
            }

            location.setMaximized(true);
        }

        return location;
    }

    public String getDropHint(Object aDragged, DTLocation aLocation)
    {
        // A null location means the drop lies outside this pane.
        return (aLocation == null) ?
               DTDragUtilities.getToLeaveHint(aDragged) :
               DTDragUtilities.getToOutlineHint(aDragged);
    }

    public void drawDropOutline(DTLocation aLocation)
    {
        if (aLocation == null)
        {
            return;
        }
        // The outline is drawn in the parent's coordinate space, so the pane's own bounds are
        // passed.
        DTDragUtilities.drawOutline(getParent(), getBounds());
    }

    public void drop(Object aDragged, DTLocation aLocation)
    {
        // A drop only selects the client; the dragged object must be a DTClient.
        if (aLocation != null)
        {
            ((DTClient) aDragged).setSelected(true);
        }
    }

    void addDropTargetListener(DropTargetListener aListener) throws TooManyListenersException
    {
        // The DropTarget is created lazily on the first listener. java.awt.dnd.DropTarget holds a
        // single listener, so a second add throws TooManyListenersException.
        if (fDropTarget == null)
        {
            fDropTarget = new DropTarget();
            fDropTarget.setComponent(this);
        }

        fDropTarget.addDropTargetListener(aListener);
    }

    void removeDropTargetListener(DropTargetListener aListener)
    {
        // Removing a listener when no DropTarget exists is a no-op.
        if (fDropTarget != null)
        {
            fDropTarget.removeDropTargetListener(aListener);
        }
    }
}
