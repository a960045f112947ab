package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DTLocation represents the location of an occupant in a container or in the desktop itself,
 * in the event that the occupant is external. DTLocation describes the docked state, the floating
 * bounds and the tile position for an occupant. DTLocation includes subclasses
 * DTNestedLocation, DTFloatingLocation, DTTiledLocation and DTBorderLocation which hold the
 * actual data for the occupant and container pairs.
 *
 * This class is abstract in the sense that one should not be able to instantiate a DTLocation
 * directly.
 */
public class DTLocation
{
    //
    // The frame, the container and the floating position of the frame follow.
    //
    protected DTFrame fFrame;
    protected DTContainer fContainer;
    /**
     * Position and size start as UNSPECIFIED (Integer.MIN_VALUE), so every getter below can return
     * that sentinel. Check for it before doing any arithmetic, because subtracting from it
     * overflows.
     */
    protected int fX = UNSPECIFIED;
    protected int fY = UNSPECIFIED;
    protected int fWidth = UNSPECIFIED;
    protected int fHeight = UNSPECIFIED;

    /**
     * Listeners are held weakly, so registering does not keep them alive. The list is created on
     * first add, and null means no listener was ever added or the list was moved away by
     * transferListeners.
     */
    private List<WeakReference<Listener>> fListeners;
    //
    // Indicates that a location attribute is not specified.
    //
    public static final int UNSPECIFIED = Integer.MIN_VALUE;

    //
    // for de-serialization
    //
    static final String LOCATION_TAG = "Location";

    //
    // The XML attribute names
    //
    protected static final String TYPE_ATTRIBUTE = "Type";

    //
    // The TYPE_ATTRIBUTE values
    //
    protected static final String TILED_VALUE = "tiled";
    protected static final String NESTED_VALUE = "nested";
    protected static final String FLOATING_VALUE = "floating";
    protected static final String BORDER_VALUE = "border";

    protected static final String X_ATTRIBUTE = "X";
    protected static final String Y_ATTRIBUTE = "Y";
    protected static final String WIDTH_ATTRIBUTE = "Width";
    protected static final String HEIGHT_ATTRIBUTE = "Height";

    /**
     * Called after a location's fields have already been updated, so the callback reads the new
     * values.
     */
    interface Listener
    {
        void locationChanged(DTLocation aLocation, ChangeType aChange);
    }

    /**
     * NONE is never delivered to listeners; setFrameBounds uses it only to mean that nothing
     * changed. MOVE is also sent when position and size change together.
     */
    enum ChangeType
    {
        MOVE,
        RESIZE,
        NONE
    }

    //
    // Protected Constructor for use by subclasses.
    //
    protected DTLocation()
    {
    }

    //
    // Protected copy constructor.
    //
    protected DTLocation(DTLocation aLocation)
    {
        // Frame and container references and the four bounds values are copied, but listeners are
        // not. Use transferListeners to move them to the copy.
        fFrame = aLocation.fFrame;
        fContainer = aLocation.fContainer;
        fX = aLocation.fX;
        fY = aLocation.fY;
        fWidth = aLocation.fWidth;
        fHeight = aLocation.fHeight;
    }

    /**
     * Constructor for use by subclasses. Creates a new DTLocation with the specified source
     * DTFrame and the specified container.
     *
     * @param aFrame the DTFrame.
     * @param aContainer the container to which the DTFrame is being moved.
     */
    protected DTLocation(DTFrame aFrame, DTContainer aContainer)
    {
        fFrame = aFrame;
        fContainer = aContainer;
    }

    //
    // Set the DTFrame.
    //
    void setFrame(DTFrame aFrame)
    {
        fFrame = aFrame;
    }

    //
    // Get the DTFrame.
    //
    DTFrame getFrame()
    {
        return fFrame;
    }

    void setContainer(DTContainer aContainer)
    {
        fContainer = aContainer;
    }

    DTContainer getContainer()
    {
        return fContainer;
    }

    void addChangeListener(Listener aListener)
    {
        // Create the list lazily so that locations without listeners carry no list.
        if (fListeners == null) {
            fListeners = new ArrayList<WeakReference<Listener>>();
        }
        // Listeners are matched by identity, so adding the same listener twice leaves only one
        // entry.
        int index = findListener(aListener);
        if (index == -1) {
            fListeners.add(new WeakReference<Listener>(aListener));
        }
    }

    void removeChangeListener(Listener aListener)
    {
        // Safe when no list exists, because findListener then returns -1.
        int index = findListener(aListener);
        if (index != -1) {
            fListeners.remove(index);
        }
    }

    /**
     * Moves all listeners from aSource to aTarget. If the target has none, the source list object
     * itself is handed over rather than copied. Source entries are appended as they are, with no
     * identity check. The source is left with no listeners either way, so only the target fires
     * afterwards.
     */
    static void transferListeners(DTLocation aSource, DTLocation aTarget)
    {
        if (aTarget.fListeners == null) {
            aTarget.fListeners = aSource.fListeners;
        } else if (aSource.fListeners != null) {
            aTarget.fListeners.addAll(aSource.fListeners);
        }
        aSource.fListeners = null;
    }

    /**
     * Creates a new DTLocation to describe the location of an occupant in a DTTabbingContainer.
     *
     * @param aPath the path to the occupant.
     * @return DTLocation a DTLocation of type NESTED describing the location of an occupant in
     * DTTabbingContainer.
     */
    public static DTLocation create(String aPath)
    {
        return new DTNestedLocation(aPath);
    }

    /**
     * Creates a new DTLocation to describe an external DTFrame at a specific location in the
     * screen coordinate space.  To use this location, set the DTFrame's DTLocation to the
     * instance returned by this call, and set the DTFrame's container to null.
     *
     * @param aX the DTFrame's x position, relative to screen origin (upper left corner), at which
     * to locate the DTFrame.
     * @param aY the DTFrame's y position, relative to screen origin (upper left corner), at which
     * to locate the DTFrame.
     * @param aWidth the DTFrame's width.
     * @param aHeight the DTFrame's height.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createExternal(int aX,
                                            int aY,
                                            int aWidth,
                                            int aHeight)
    {
        return new DTFloatingLocation(aX, aY, UNSPECIFIED, aWidth, aHeight, true);
    }

    /**
     * Creates a new DTLocation to describe an external DTFrame at a specific location in the
     * screen coordinate space.  To use this location, set the DTFrame's DTLocation to the
     * instance returned by this call, and set the DTFrame's container to null.
     *
     * @param aX the DTFrame's x position, relative to screen origin (upper left corner), at which
     * to locate the DTFrame.
     * @param aY the DTFrame's y position, relative to screen origin (upper left corner), at which
     * to locate the DTFrame.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createExternal(int aX, int aY)
    {
        return new DTFloatingLocation(aX, aY, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, true);
    }

    /**
     * Creates a new DTLocation to describe an external DTFrame at a fractional location in the
     * screen coordinate space.  To use this location, set the DTFrame's DTLocation to the
     * instance returned by this call, and set the DTFrame's container to null.
     *
     * @param aFx the x fraction of the DTFrame's position, relative to screen origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFx to 0.5 will position the
     * DTFrame such that its horizontal center is on the center of the screen.  Legal values are any
     * float.
     * @param aFy the y fraction of the DTFrame's position, relative to screen origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFy to 0.5 will position the
     * DTFrame such that its vertical center is on the center of the screen.  Legal values are any
     * float.
     * @param aFW the width fraction of the DTFrame. For example, setting aFW to 0.5 will set the
     * DTFrame's width to be half of the screen width. Legal values are any float.
     * @param aFH the height fraction of the DTFrame. For example, setting aFH to 0.5 will set the
     * DTFrame's height to be half of the screen height. Legal values are any float.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createExternal(float aFx,
                                            float aFy,
                                            float aFW,
                                            float aFH)
    {
        return new DTFloatingLocation(aFx, aFy, aFW, aFH, true);
    }

    /**
     * Creates a new DTLocation to describe an external DTFrame at a fractional location in the
     * screen coordinate space.  To use this location, set the DTFrame's DTLocation to the
     * instance returned by this call, and set the DTFrame's container to null.
     *
     * @param aFx the x fraction of the DTFrame's position, relative to screen origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFx to 0.5 will position the
     * DTFrame such that its horizontal center is on the center of the screen.  Legal values are any
     * float.
     * @param aFy the y fraction of the DTFrame's position, relative to screen origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFy to 0.5 will position the
     * DTFrame such that its vertical center is on the center of the screen.  Legal values are any
     * float.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createExternal(float aFx, float aFy)
    {
        return new DTFloatingLocation(aFx, aFy, UNSPECIFIED, UNSPECIFIED, true);
    }

    /**
     * Creates a new DTLocation to describe an external DTFrame, leaving it to the desktop to
     * choose positioning of the DTFrame.  To use this location, set the DTFrame's DTLocation to
     * the instance returned by this call, and set the DTFrame's container to null.
     *
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createExternal()
    {
        return new DTFloatingLocation(true);
    }

    /**
     * Creates a new DTLocation to describe an internal DTFrame inside a DTFloatingContainer.
     *
     * @param aX the DTFrame's x position, relative to container origin (upper left corner), at
     * which to locate the DTFrame.
     * @param aY the DTFrame's y position, relative to container origin (upper left corner), at
     * which to locate the DTFrame.
     * @param aWidth the DTFrame's width.
     * @param aHeight the DTFrame's height.
     * @param aZPosition the DTFrame's z position.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createInternal(int aX,
                                            int aY,
                                            int aWidth,
                                            int aHeight,
                                            int aZPosition)
    {
        return new DTFloatingLocation(aX, aY, aZPosition, aWidth, aHeight, false);
    }

    /**
     * Creates a new DTLocation to describe an internal DTFrame inside a DTFloatingContainer.
     *
     * @param aX the DTFrame's x position, relative to container origin (upper left corner), at
     * which to locate the DTFrame.
     * @param aY the DTFrame's y position, relative to container origin (upper left corner), at
     * which to locate the DTFrame.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createInternal(int aX, int aY)
    {
        return new DTFloatingLocation(aX, aY, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, false);
    }

    /**
     * Creates a new DTLocation to describe an internal DTFrame at a fractional location in a
     * FloatingContainer.
     *
     * @param aFX the x fraction of the DTFrame's position, relative to container origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFx to 0.5 will position the
     * DTFrame such that its horizontal center is on the center of the container.  Legal values are
     * any float.
     * @param aFY the y fraction of the DTFrame's position, relative to container origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFy to 0.5 will position the
     * DTFrame such that its vertical center is on the center of the container.  Legal values are
     * any float.
     * @param aFW the width fraction of the DTFrame. For example, setting aFW to 0.5 will set the
     * DTFrame's width to be half of the container width. Legal values are any float.
     * @param aFH the height fraction of the DTFrame. For example, setting aFH to 0.5 will set the
     * DTFrame's height to be half of the container height. Legal values are any float.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createInternal(float
                                                aFX,
                                            float
                                                aFY,
                                            float aFW,
                                            float aFH)
    {
        return new DTFloatingLocation(aFX, aFY, aFW, aFH, false);
    }

    /**
     * Creates a new DTLocation to describe an internal DTFrame at a fractional location in a
     * FloatingContainer.
     *
     * @param aFX the x fraction of the DTFrame's position, relative to container origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFx to 0.5 will position the
     * DTFrame such that its horizontal center is on the center of the container.  Legal values are
     * any float.
     * @param aFY the y fraction of the DTFrame's position, relative to container origin (upper left
     * corner), at which to locate the DTFrame. For example, setting aFy to 0.5 will position the
     * DTFrame such that its vertical center is on the center of the container.  Legal values are
     * any float.
     * @return DTLocation a DTLocation of type FLOATING.
     */
    public static DTLocation createInternal(float aFX, float aFY)
    {
        return new DTFloatingLocation(aFX, aFY, UNSPECIFIED, UNSPECIFIED, false);
    }

    /**
     * Creates a new DTLocation to describe the maximized location of an occupant.
     *
     * @param aIsExternal if this location should be external (aIsExternal == true) or internal
     * (aIsExternal == false).
     * @return DTLocation a DTLocation of type FLOATING describing the maximzed location of an
     * occupant.
     */
    public static DTLocation createMaximized(boolean aIsExternal)
    {
        // Only the maximized flag is set. Position and size stay unspecified, so the container
        // that takes the occupant has to supply the bounds.
        DTFloatingLocation result = new DTFloatingLocation(aIsExternal);
        result.setMaximized(true);
        return result;
    }

    /**
     * Creates a new DTLocation to describe the minimized location of an occupant.
     *
     * @param aIsExternal if this location should be external (aIsExternal == true) or internal
     * (aIsExternal == false).
     * @return DTLocation a DTLocation of type FLOATING describing the minimized location of an
     * occupant.
     */
    public static DTLocation createMinimized(boolean aIsExternal)
    {
        DTFloatingLocation result = new DTFloatingLocation(aIsExternal);
        result.setMinimized(true);
        return result;
    }

    /**
     * Creates a new DTLocation to describe the tiled location of an occupant.
     *
     * @param aTile the tile the occupant is located in.
     * @return DTLocation a DTLocation of type TILED describing the tiled location of an occupant.
     */
    public static DTLocation create(int aTile)
    {
        return new DTTiledLocation(aTile);
    }

    /**
     * Creates a new DTLocation to describe the location of an occupant at an edge.
     *
     * @param aEdge the edge the occupant is located at.
     * @return DTLocation a DTLocation of type BORDER describing a border location of an occupant.
     */
    public static DTLocation createAtEdge(int aEdge)
    {
        return new DTBorderLocation(aEdge);
    }

    /**
     * Creates a new DTLocation to be a copy of a given DTLocation.
     *
     * @param aLocation the DTLocation to copy.
     * @return a DTLocation whose fields match those of aLocation, or null if the type is unknown.
     */
    public static DTLocation clone(DTLocation aLocation)
    {
        // A plain DTLocation, or any type not tested here, yields null, so callers must handle a
        // null result. The copy is a new object; listeners stay with the original.
        if (aLocation instanceof DTNestedLocation) {
            return new DTNestedLocation((DTNestedLocation) aLocation);
        } else if (aLocation instanceof DTFloatingLocation) {
            return new DTFloatingLocation((DTFloatingLocation) aLocation);
        } else if (aLocation instanceof DTTiledLocation) {
            return new DTTiledLocation((DTTiledLocation) aLocation);
        } else if (aLocation instanceof DTBorderLocation) {
            return new DTBorderLocation((DTBorderLocation) aLocation);
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the index of the tile containing this location.
     * @return the index of the tile containing this location, or -1 if not applicable.
     */
    public int getTile()
    {
        // Base default meaning no tile. Only location types that sit in a tile return a real
        // index.
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the edge containing this location.
     * @return the edge containing this location, or -1 if not applicable.
     */
    public int getEdge()
    {
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the path to  the DTTabbingPane to which this location pertains.
     * @return the path to  the DTTabbingPane to which this location
     * pertains, or an empty string if not applicable.
     */
    public String getPath()
    {
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the indication as to whether this location is embedded (or tabbed) in a
     * DTTabbingContainer.
     * @return <code>true</code> if this location to which this location pertains is embedded (or
     * tabbed) in a container, or <code>false</code> not.
     */
    public boolean isTabbed()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the location of the DTFrame within the DTContainer.
     *
     * @return a Point containing the x and the y of the DTFrame.
     */
    public Point getFrameLocation()
    {
        // Either coordinate may be UNSPECIFIED if the location was created without an explicit
        // position.
        return new Point(fX, fY);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *
     * Gets the size of the DTFrame within the DTContainer.
     *
     * @return an Dimension containing the x (width) and the y (height) of the DTFlotingLocation.
     */
    public Dimension getFrameSize()
    {
        return new Dimension(fWidth, fHeight);
    }

    /**
     *
     * Combines getFrameLocation and getFrameSize.
     *
     * @return A rectangle describing the current location and size of the DTFrame.
     */
    public Rectangle getFrameBounds()
    {
        // With unspecified size the width and height are Integer.MIN_VALUE. Rectangle treats a
        // negative size as empty, so contains and intersects checks on the result fail.
        return new Rectangle(fX, fY, fWidth, fHeight);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the X location of the DTFrame, relative to the DTContainer.
     * @return the X location of the DTContainer.
     */
    public int getFrameX()
    {
        return fX;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the Y location of the DTFrame, relative to the DTContainer.
     * @return the Y location of the DTContainer.
     */
    public int getFrameY()
    {
        return fY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the width of this DTFrame.
     * @return the width of this DTFrame.
     */
    public int getFrameWidth()
    {
        return fWidth;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the height of this DTFrame.
     * @return the height of this DTFrame.
     */
    public int getFrameHeight()
    {
        return fHeight;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get whether the DTFrame associated with this DTLocation is free-floating in screen
     * coordinates.
     * @return <code>true</code> if the DTFrame associated with this DTLocation is free-floating
     * in screen coordinates, or <code>false</code> if the DTFrame associated with this DTLocation
     * is not free-floating in screen coordinates.
     */
    public boolean isExternal()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get whether the DTFrame associated with this DTLocation is maximized.
     * @return <code>true</code> if the DTFrame associated with this DTLocation is maximized,
     * or <code>false</code> otherwise.
     */
    public boolean isMaximized()
    {
        return false;
    }

    /**
     * Gets whether or not the DTFrame associated with this DTLocation is minimized.
     * @return true if the DTFrame associated with this DTLocation is minimized, false otherwise.
     */
    public boolean isMinimized()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get whether the DTFrame associated with this DTLocation is in the given DTContainer.
     * @return <code>true</code> if the DTFrame associated with this DTLocation is in the given
     * DTContainer, or <code>false</code> otherwise.
     *
     * @param aContainer the DTContainer being checked.
     */
    public boolean isIn(DTContainer aContainer)
    {
        return fContainer == aContainer;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get whether the DTFrame associated with this DTLocation is docked (that is, NOT
     * free-floating in screen coordinates).
     * @return <code>true</code> if the DTFrame associated with this DTLocation is docked (that is,
     * NOT free-floating in screen coordinates); or <code>false</code> if the DTFrame associated
     * with this DTLocation is not docked.
     */
    public boolean isDocked()
    {
        // Everything except an external floating location counts as docked, including nested,
        // tiled and border locations.
        return !(this instanceof DTFloatingLocation) ||  !((DTFloatingLocation) this).isExternal();
    }

    /**
     * Get whether the DTFrame associated with this DTLocation is in a DTDocumentContainer.
     *
     * @return <code>true</code> if the DTFrame associated with this DTLocation is in a
     * DTDocumentContainer; otherwise, return <code>false</code>.
     */
    public boolean isInDocumentContainer()
    {
        // Only tiled and internal floating locations count as being in a document container.
        // Nested and border locations do not, even though they are docked.
        return (this instanceof DTTiledLocation) ||
               ((this instanceof DTFloatingLocation) && !((DTFloatingLocation) this).isExternal());
    }

    /**
     * Compare the DTLocation to another DTLocation.
     *
     * @param aObject, the other DTLocation to compare this DTLocation to.
     *
     * @return true if the DTLocations are equal, false otherwise.
     */
    @Override
    public boolean equals(Object aObject)
    {
        // Equality compares only the frame and container references. Type and bounds are ignored,
        // so two locations with different bounds in the same container are equal.
        if (aObject instanceof DTLocation) {
            DTLocation location = (DTLocation) aObject;
            return (fFrame == location.fFrame) && (fContainer == location.fContainer);
        }
        return false;
    }

    void setFrameLocation(int aX, int aY)
    {
        // Setting the current values again fires no event, which keeps listeners from reacting to
        // no-op updates.
        if (aX == fX && aY == fY) {
            return;
        }
        fX = aX;
        fY = aY;
        // Reported as a MOVE.
        fireChangeEvent();
    }

    void setFrameLocation(Point aPoint)
    {
        setFrameLocation(aPoint.x, aPoint.y);
    }

    void setFrameSize(int aWidth, int aHeight)
    {
        // No event when the size is unchanged; otherwise listeners receive RESIZE.
        if (aWidth == fWidth && aHeight == fHeight) {
            return;
        }
        fWidth = aWidth;
        fHeight = aHeight;
        fireChangeEvent(ChangeType.RESIZE);
    }

    void setFrameSize(Dimension aSize)
    {
        setFrameSize(aSize.width, aSize.height);
    }

    /**
     * Only one event is fired, and a position change outranks a size change. For example, going
     * from (0,0,100,100) to (10,0,200,100) fires MOVE only, while going to (0,0,200,100) fires
     * RESIZE.
     */
    void setFrameBounds(int aX, int aY, int aWidth, int aHeight)
    {
        ChangeType change = ChangeType.NONE;
        if (aX != fX || aY != fY) {
            change = ChangeType.MOVE;
        } else if (aWidth != fWidth || aHeight != fHeight) {
            change = ChangeType.RESIZE;
        }
        // All four fields are assigned before firing, so listeners see the complete new bounds.
        if (change != ChangeType.NONE) {
            fX = aX;
            fY = aY;
            fWidth = aWidth;
            fHeight = aHeight;
            fireChangeEvent(change);
        }
    }

    void setFrameBounds(Rectangle aBounds)
    {
        setFrameBounds(aBounds.x, aBounds.y, aBounds.width, aBounds.height);
    }

    /**
     * Identity search. A cleared weak reference yields null, so a null argument matches the first
     * collected entry.
     */
    private int findListener(Listener aListener)
    {
        if (fListeners == null) {
            return -1;
        }
        for (int i = 0; i < fListeners.size(); i++) {
            if (aListener == fListeners.get(i).get()) {
                return i;
            }
        }
        return -1;
    }

    void fireChangeEvent()
    {
        fireChangeEvent(ChangeType.MOVE);
    }

    void fireChangeEvent(ChangeType aChange)
    {
        // Collected listeners are pruned only here, while firing, and removal goes through the
        // iterator. A listener must not call addChangeListener or removeChangeListener on this
        // location from locationChanged, because the list is being iterated at that moment.
        if (fListeners != null && fListeners.size() > 0) {
            Iterator<WeakReference<Listener>> it = fListeners.iterator();
            while (it.hasNext()) {
                Listener listener = it.next().get();
                if (listener == null) {
                    //
                    // Listener was garbage collected; remove from collection
                    //
                    it.remove();
                } else {
                    listener.locationChanged(this, aChange);
                }
            }
        }
    }

    /**
     * @return an XML element serialization of the newly-created location description
     */
    Element toXML(Document aDocument)
    {
        // The base element carries only the tag and no Type attribute, so fromXML would reject it.
        return aDocument.createElement(LOCATION_TAG);
    }

    /**
     * @param aElement an XML element deserialization of a location description, that is, an
     * Element returned by a prior call to toXML()
     */
    static DTLocation fromXML(SimpleElement aElement) throws DataFormatException
    {
        // The tag is checked only when assertions are enabled; otherwise any element is parsed by
        // its Type attribute alone.
        assert LOCATION_TAG.equals(aElement.getTagName());
        String type = aElement.getAttribute(TYPE_ATTRIBUTE);
        // Type names are matched case-insensitively. A missing or unknown type throws
        // DataFormatException that includes the type text.
        if (TILED_VALUE.equalsIgnoreCase(type)) {
            return new DTTiledLocation(aElement);
        } else if (NESTED_VALUE.equalsIgnoreCase(type)) {
            return new DTNestedLocation(aElement);
        } else if (FLOATING_VALUE.equalsIgnoreCase(type)) {
            return new DTFloatingLocation(aElement);
        } else if (BORDER_VALUE.equalsIgnoreCase(type)) {
            return new DTBorderLocation(aElement);
        } else {
            throw new DataFormatException("Unrecognized Type: " + type);
        }
    }
}
