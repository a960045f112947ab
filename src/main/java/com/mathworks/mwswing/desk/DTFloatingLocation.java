/*
 * Holds the bounds and window state of a floating frame, internal or top-level, on top of the
 * pixel fields inherited from DTLocation. Each int field uses Integer.MIN_VALUE to mean unset. The
 * float fields hold fractions of the desktop, which initializeLocation and initializeSize turn
 * into pixels once the desktop size is known. Maximizing copies the current pixel bounds into the
 * restore fields, and toXML writes those instead of the maximized bounds. The SimpleElement
 * constructor reads back what toXML writes, and recordVisibility sets the flag that decides how
 * firmly ensureVisible pulls a frame back onto the desktop.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.WindowUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.zip.DataFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Location of a floating frame, either an internal frame or a top-level frame.
 */
@SuppressWarnings("unused")
class DTFloatingLocation extends DTLocation
{
    /**
     * Stacking position of an internal frame; toString prints it only for internal frames, and
     * toXML writes it only when it is set.
     */
    private int fZ = Integer.MIN_VALUE;

    /**
     * Pixel bounds captured when the frame is maximized, so they can be written out in place of
     * the maximized bounds; they stay Integer.MIN_VALUE until the first maximize or a maximized
     * XML load.
     */
    private int fRestoreX = Integer.MIN_VALUE;
    private int fRestoreY = Integer.MIN_VALUE;
    private int fRestoreWidth = Integer.MIN_VALUE;
    private int fRestoreHeight = Integer.MIN_VALUE;

    /**
     * Fractions of the desktop size. The float form of Integer.MIN_VALUE is negative, so the >= 0
     * checks in hasNormalizedLocation and initializeLocation treat these defaults as unset.
     */
    private float fNormalizedX = (float) Integer.MIN_VALUE;
    private float fNormalizedY = (float) Integer.MIN_VALUE;
    private float fNormalizedWidth = (float) Integer.MIN_VALUE;
    private float fNormalizedHeight = (float) Integer.MIN_VALUE;

    /**
     * setMaximized(true) clears the minimized flag and setMinimized(true) clears the maximized
     * flag, so both are never true together through these setters.
     */
    private boolean fIsExternal;
    private boolean fIsMaximized;
    private boolean fIsMinimized;

    // Whether the frame lay entirely inside the bounds last passed to recordVisibility().
    private boolean fIsEntirelyVisible;

    // Margin in pixels kept around a frame that is shrunk to fit the desktop
    private final static int MARGIN = 10;

    /**
     * These attribute names are shared by toXML and the parsing constructor, so a rename affects
     * both the written and the read form.
     */
    private final static String Z_ATTRIBUTE = "Z";

    private final static String MAXIMIZED_ATTRIBUTE = "Maximized";
    private final static String MINIMIZED_ATTRIBUTE = "Minimized";
    private final static String EXTERNAL_ATTRIBUTE = "External";
    private final static String ENTIRELY_VISIBLE_ATTRIBUTE = "EntirelyVisible";
    /**
     * Flags are written only when true, as this value, so the false state leaves no attribute at
     * all.
     */
    private final static String YES_VALUE = "yes";

    /**
     * Leaves every bound and the z-order at their unset defaults; only the frame kind is given.
     */
    DTFloatingLocation(boolean isExternal)
    {
        this.fIsExternal = isExternal;
    }

    /**
     * Size in pixels, with location and z-order unset, so isLocationInitialized stays false until
     * something places the frame.
     */
    DTFloatingLocation(int width, int height, boolean isExternal)
    {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, width, height, isExternal);
    }

    DTFloatingLocation(int x, int y, int z,
                       int width, int height,
                       boolean isExternal)
    {
        super();

        this.fX = x;
        this.fY = y;
        this.fZ = z;
        this.fWidth = width;
        this.fHeight = height;
        this.fIsExternal = isExternal;
    }

    /**
     * Fractional bounds only; the pixel fields are left to the superclass until initializeLocation
     * or initializeSize is called with a desktop size.
     */
    DTFloatingLocation(float x, float y, float width, float height, boolean isExternal)
    {
        super();

        fNormalizedX = x;
        fNormalizedY = y;

        fNormalizedWidth = width;
        fNormalizedHeight = height;

        fIsExternal = isExternal;
    }

    /**
     * Fractional size only; the location fractions get the negative sentinel, so
     * hasNormalizedLocation returns false.
     */
    DTFloatingLocation(float width, float height, boolean isExternal)
    {
        this((float) Integer.MIN_VALUE, (float) Integer.MIN_VALUE, width, height, isExternal);
    }

    /**
     * Copies every field of this class, including the restore bounds, the fractions and the
     * visibility flag that equals ignores.
     */
    DTFloatingLocation(DTFloatingLocation floatingLocation)
    {
        super(floatingLocation);
        fZ = floatingLocation.fZ;
        fRestoreX = floatingLocation.fRestoreX;
        fRestoreY = floatingLocation.fRestoreY;
        fRestoreWidth = floatingLocation.fRestoreWidth;
        fRestoreHeight = floatingLocation.fRestoreHeight;
        fNormalizedX = floatingLocation.fNormalizedX;
        fNormalizedY = floatingLocation.fNormalizedY;
        fNormalizedWidth = floatingLocation.fNormalizedWidth;
        fNormalizedHeight = floatingLocation.fNormalizedHeight;
        fIsExternal = floatingLocation.fIsExternal;
        fIsMaximized = floatingLocation.fIsMaximized;
        fIsMinimized = floatingLocation.fIsMinimized;
        fIsEntirelyVisible = floatingLocation.fIsEntirelyVisible;
    }

    public int getFrameZ()
    {
        return fZ;
    }

    public int getRestoreX()
    {
        return fRestoreX;
    }

    public int getRestoreY()
    {
        return fRestoreY;
    }

    public int getRestoreWidth()
    {
        return fRestoreWidth;
    }

    public int getRestoreHeight()
    {
        return fRestoreHeight;
    }

    /**
     * If the frame was never maximized, each component is Integer.MIN_VALUE.
     */
    public Rectangle getRestoreBounds()
    {
        return new Rectangle(fRestoreX, fRestoreY, fRestoreWidth, fRestoreHeight);
    }

    public boolean isExternal()
    {
        return fIsExternal;
    }

    public boolean isMaximized()
    {
        return fIsMaximized;
    }

    public boolean isMinimized()
    {
        return fIsMinimized;
    }

    /**
     * A -1 read from XML is turned into the sentinel by the parsing constructor, so it also counts
     * as unset here.
     */
    boolean isLocationInitialized()
    {
        return fX != Integer.MIN_VALUE && fY != Integer.MIN_VALUE;
    }

    boolean isSizeInitialized()
    {
        return fWidth != Integer.MIN_VALUE && fHeight != Integer.MIN_VALUE;
    }

    /**
     * A fraction of exactly 0 counts as set here and means the desktop's left or top edge.
     */
    boolean hasNormalizedLocation()
    {
        return fNormalizedX >= 0 && fNormalizedY >= 0;
    }

    boolean hasNormalizedSize()
    {
        return fNormalizedWidth >= 0 && fNormalizedHeight >= 0;
    }

    /**
     * Treats the desktop as starting at the origin, so the fractions map to pixels measured from
     * 0.
     */
    void initializeLocation(Dimension desktopSize)
    {
        final Rectangle desktopBounds = new Rectangle(0, 0, desktopSize.width, desktopSize.height);
        initializeLocation(desktopBounds);
    }

    /**
     * Converts fractions into pixels relative to the desktop origin, truncating toward zero. For
     * example, 0.25 of a width of 800 at x = 100 gives fX = 300, and 0 gives the desktop's edge.
     * An unset fraction leaves the pixel value untouched.
     */
    void initializeLocation(Rectangle desktopBounds)
    {
        if (fNormalizedX >= 0)
        {
            fX = desktopBounds.x + (int)(fNormalizedX * desktopBounds.width);
        }

        if (fNormalizedY >= 0)
        {
            fY = desktopBounds.y + (int)(fNormalizedY * desktopBounds.height);
        }
    }

    /**
     * Unlike initializeLocation, only a strictly positive fraction is applied, so a zero fraction
     * leaves the pixel size as it is. For example, 0.5 of a desktop height of 701 gives fHeight =
     * 350, because the cast truncates 350.5.
     */
    void initializeSize(Dimension desktopSize)
    {
        if (fNormalizedWidth > 0)
        {
            fWidth = (int)(fNormalizedWidth * desktopSize.width);
        }

        if (fNormalizedHeight > 0)
        {
            fHeight = (int)(fNormalizedHeight * desktopSize.height);
        }
    }

    /**
     * Returns early when the state is unchanged, so repeated calls fire no change event.
     */
    void setMaximized(boolean maximize)
    {
        if (fIsMaximized == maximize)
        {
            return;
        }

        fIsMaximized = maximize;

        // The current pixel bounds are copied before listeners are told, so the restore bounds
        // describe the frame just before it was maximized; un-maximizing does not copy them back
        // here.
        if (fIsMaximized)
        {
            fIsMinimized = false;
            fRestoreX = fX;
            fRestoreY = fY;
            fRestoreWidth = fWidth;
            fRestoreHeight = fHeight;
        }

        fireChangeEvent();
    }

    void setMinimized(boolean minimized)
    {
        if (minimized == fIsMinimized)
        {
            return;    // Nothing to do
        }

        fIsMinimized = minimized;

        // If the frame was maximized, this fires its own change event first, so listeners may
        // receive two events from one call.
        if (minimized)
        {
            setMaximized(false);    // Minimized implies not maximized
        }

        fireChangeEvent();
    }

    /**
     * Same as the Rectangle overload, with the desktop placed at the origin.
     */
    void ensureVisible(Dimension desktopSize)
    {
        final Rectangle desktopBounds = new Rectangle(0, 0, desktopSize.width, desktopSize.height);
        ensureVisible(desktopBounds);
    }

    /**
     * Picks the strict or the loose placement from the fIsEntirelyVisible flag set by the last
     * recordVisibility call. Only the strict branch may shrink the stored size, and both branches
     * store the adjusted location.
     */
    void ensureVisible(Rectangle desktopBounds)
    {
        Point rightLocation = getFrameLocation();
        Dimension size = getFrameSize();

        int margin = 0;

        if (fIsEntirelyVisible)
        {
            // This child was 100% visible before the desktop was resized,
            // so make sure that it is still 100% visible.
            if (size.width > desktopBounds.width)
            {
                // Shrinks the frame to leave MARGIN pixels on each side. For example, a 900-wide
                // frame on an 800-wide desktop becomes 780 wide, and a margin of 10 is passed on
                // so the placement keeps that gap.
                size.width = desktopBounds.width - MARGIN * 2;
                fWidth = size.width;
                margin = MARGIN;
            }

            if (size.height > desktopBounds.height)
            {
                size.height = desktopBounds.height - MARGIN * 2;
                fHeight = size.height;
                margin = MARGIN;
            }

            // When neither dimension had to shrink, margin is still 0 and the frame is only moved,
            // not resized.
            rightLocation = WindowUtils.ensureOnScreen(desktopBounds, rightLocation, size, margin);
        }
        else
        {
            // The child was not 100% visible, so make sure that at least
            // the title bar is still visible.
            rightLocation = WindowUtils.ensureTitleInBounds(desktopBounds,
                                                            getFrameLocation(),
                                                            getFrameSize(),
                                                            null);
        }

        // The adjusted location is written back to the inherited pixel fields; any size change was
        // already stored above.
        fX = rightLocation.x;
        fY = rightLocation.y;
    }

    /**
     * Sets the flag that ensureVisible reads later, so it is meaningful only when given the
     * desktop bounds before the change; Rectangle.contains is true only when the frame lies wholly
     * inside.
     */
    void recordVisibility(Rectangle desktopBounds)
    {
        final Rectangle childBounds = getFrameBounds();
        fIsEntirelyVisible = desktopBounds.contains(childBounds);
    }

    /**
     * Only maximized frames show restore bounds and only internal frames show the z-order; unset
     * values print as Integer.MIN_VALUE.
     */
    public String toString()
    {
        StringBuffer text = new StringBuffer(80);
        text.append(fIsExternal ? "Top-level frame at " : "Internal frame at ");
        text.append("x = ");
        text.append(fX);
        text.append(", y = ");
        text.append(fY);
        text.append(", w = ");
        text.append(fWidth);
        text.append(", h = ");
        text.append(fHeight);

        if (fIsMaximized)
        {
            text.append(", ");
            text.append("Maximized: Restore bounds = ");
            text.append("x = ");
            text.append(fRestoreX);
            text.append(", y = ");
            text.append(fRestoreY);
            text.append(", w = ");
            text.append(fRestoreWidth);
            text.append(", h = ");
            text.append(fRestoreHeight);
        }

        if (fIsMinimized)
        {
            text.append(", Minimized");
        }

        if (!fIsExternal)
        {
            text.append(", z-order = ");
            text.append(fZ);
        }

        return text.toString();
    }

    /**
     * Checks for equality of two DTFloatingLocation objects.
     *
     * @param obj the object to compare with
     * @return true if they are equal.
     */
    public boolean equals(Object obj)
    {
        // Compares the current pixel bounds, the z-order and three of the state flags, but not the
        // restore bounds, the fractions or the visibility flag, so locations that differ only in
        // those are equal here.
        if (!(obj instanceof DTFloatingLocation) || !super.equals(obj))
        {
            return false;
        }

        DTFloatingLocation fl = (DTFloatingLocation)obj;
        return (fX == fl.fX &&
                fY == fl.fY &&
                fZ == fl.fZ &&
                fWidth == fl.fWidth &&
                fHeight == fl.fHeight &&
                fIsExternal == fl.fIsExternal &&
                fIsMaximized == fl.fIsMaximized &&
                fIsMinimized == fl.fIsMinimized);
    }

    /**
     * Mixes exactly the fields that equals compares, so equal locations get equal hash codes.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + fX;
        result = 37 * result + fY;
        result = 37 * result + fZ;
        result = 37 * result + fWidth;
        result = 37 * result + fHeight;
        result = 37 * result + (fIsExternal ? 1 : 0);
        result = 37 * result + (fIsMaximized ? 1 : 0);
        result = 37 * result + (fIsMinimized ? 1 : 0);
        return result;
    }

    Element toXML(Document document)
    {
        Element element = super.toXML(document);
        element.setAttribute("Type", "floating");

        // If the frame is maximized, the saved restore bounds are written
        // rather than the current, maximized bounds.
        int x;
        int y;
        int width;
        int height;
        if (fIsMaximized)
        {
            x = fRestoreX;
            y = fRestoreY;
            width = fRestoreWidth;
            height = fRestoreHeight;
        }
        else
        {
            x = fX;
            y = fY;
            width = fWidth;
            height = fHeight;
        }

        // Pixel values take priority; the fraction is written only when the pixel value is unset.
        // Float.toString output contains a decimal point, which is how the parser recognizes a
        // fraction. A fraction still at its sentinel writes no attribute.
        if (x != Integer.MIN_VALUE)
        {
            element.setAttribute("X", Integer.toString(x));
        }
        else if (fNormalizedX != (float) Integer.MIN_VALUE)
        {
            element.setAttribute("X", Float.toString(fNormalizedX));
        }

        if (y != Integer.MIN_VALUE)
        {
            element.setAttribute("Y", Integer.toString(y));
        }
        else if (fNormalizedY != (float) Integer.MIN_VALUE)
        {
            element.setAttribute("Y", Float.toString(fNormalizedY));
        }

        // Written only when set; when the attribute is absent, the parser leaves fZ unset.
        if (fZ != Integer.MIN_VALUE)
        {
            element.setAttribute(Z_ATTRIBUTE, Integer.toString(fZ));
        }

        if (width != Integer.MIN_VALUE)
        {
            element.setAttribute("Width", Integer.toString(width));
        }
        else if (fNormalizedWidth != (float) Integer.MIN_VALUE)
        {
            element.setAttribute("Width", Float.toString(fNormalizedWidth));
        }

        if (height != Integer.MIN_VALUE)
        {
            element.setAttribute("Height", Integer.toString(height));
        }
        else if (fNormalizedHeight != (float) Integer.MIN_VALUE)
        {
            element.setAttribute("Height", Float.toString(fNormalizedHeight));
        }

        if (fIsMaximized)
        {
            element.setAttribute(MAXIMIZED_ATTRIBUTE, YES_VALUE);
        }

        if (fIsMinimized)
        {
            element.setAttribute(MINIMIZED_ATTRIBUTE, YES_VALUE);
        }

        if (fIsExternal)
        {
            element.setAttribute(EXTERNAL_ATTRIBUTE, YES_VALUE);
        }

        // Saving this flag lets ensureVisible take the strict branch after a reload.
        if (fIsEntirelyVisible)
        {
            element.setAttribute(ENTIRELY_VISIBLE_ATTRIBUTE, YES_VALUE);
        }

        return element;
    }

    /**
     * Reads the attributes that toXML writes. Missing or empty attributes keep the unset defaults.
     * A value containing '.' is a fraction stored directly in the normalized field; any other
     * value is a pixel count, where -1 also means unset. A value that fails to parse raises
     * DataFormatException naming the attribute. For example, X="0.25" sets fNormalizedX to 0.25,
     * and X="-1" leaves the location unset.
     */
    DTFloatingLocation(SimpleElement floatingElem) throws DataFormatException
    {
        // Pixel values are collected in locals first because the maximized flag, read later,
        // decides whether they become the current bounds or the restore bounds.
        int savedX = Integer.MIN_VALUE;
        int savedY = Integer.MIN_VALUE;
        int savedWidth = Integer.MIN_VALUE;
        int savedHeight = Integer.MIN_VALUE;

        String xString = floatingElem.getAttribute("X");
        if (xString != null && xString.length() > 0)
        {
            try
            {
                if (xString.indexOf('.') == -1)
                {
                    savedX = Integer.parseInt(xString);
                    if (savedX == -1)
                    {
                        savedX = Integer.MIN_VALUE;
                    }
                }
                else
                {
                    fNormalizedX = Float.parseFloat(xString);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new DataFormatException("Invalid X: " + xString);
            }
        }

        String yString = floatingElem.getAttribute("Y");
        if (yString != null && yString.length() > 0)
        {
            try
            {
                if (yString.indexOf('.') == -1)
                {
                    savedY = Integer.parseInt(yString);
                    if (savedY == -1)
                    {
                        savedY = Integer.MIN_VALUE;
                    }
                }
                else
                {
                    fNormalizedY = Float.parseFloat(yString);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new DataFormatException("Invalid Y: " + yString);
            }
        }

        // Z has no fractional form, so a value with a decimal point fails to parse and raises
        // DataFormatException.
        String zString = floatingElem.getAttribute(Z_ATTRIBUTE);
        if (zString != null && zString.length() > 0)
        {
            try
            {
                fZ = Integer.parseInt(zString);
            }
            catch (NumberFormatException nfe)
            {
                throw new DataFormatException("Invalid Z: " + zString);
            }
        }

        String widthString = floatingElem.getAttribute("Width");
        if (widthString != null && widthString.length() > 0)
        {
            try
            {
                if (widthString.indexOf('.') == -1)
                {
                    savedWidth = Integer.parseInt(widthString);
                    if (savedWidth == -1)
                    {
                        savedWidth = Integer.MIN_VALUE;
                    }
                }
                else
                {
                    fNormalizedWidth = Float.parseFloat(widthString);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new DataFormatException("Invalid Width: " + widthString);
            }
        }

        String heightString = floatingElem.getAttribute("Height");
        if (heightString != null && heightString.length() > 0)
        {
            try
            {
                if (heightString.indexOf('.') == -1)
                {
                    savedHeight = Integer.parseInt(heightString);
                    if (savedHeight == -1)
                    {
                        savedHeight = Integer.MIN_VALUE;
                    }
                }
                else
                {
                    fNormalizedHeight = Float.parseFloat(heightString);
                }
            }
            catch (NumberFormatException nfe)
            {
                throw new DataFormatException("Invalid Height: " + heightString);
            }
        }

        // equalsIgnoreCase returns false for a null argument, so an absent flag attribute reads as
        // false.
        fIsMaximized = YES_VALUE.equalsIgnoreCase(floatingElem.getAttribute(MAXIMIZED_ATTRIBUTE));
        fIsMinimized = YES_VALUE.equalsIgnoreCase(floatingElem.getAttribute(MINIMIZED_ATTRIBUTE));

        fIsExternal = YES_VALUE.equalsIgnoreCase(floatingElem.getAttribute(EXTERNAL_ATTRIBUTE));

        fIsEntirelyVisible = YES_VALUE.equalsIgnoreCase(floatingElem.getAttribute(ENTIRELY_VISIBLE_ATTRIBUTE));

        // If the saved state is maximized, the saved bounds are the restore bounds;
        // they are kept in the restoreX, restoreY fields (even though the maximized
        // bounds aren't known yet) in case the frame is de-maximized before the
        // maximized bounds are ever set.
        if (fIsMaximized)
        {
            fRestoreX = savedX;
            fRestoreY = savedY;
            fRestoreWidth = savedWidth;
            fRestoreHeight = savedHeight;
        }
        else
        {
            // When not maximized, the saved values become the current pixel bounds and the restore
            // fields stay unset until the next maximize.
            fX = savedX;
            fY = savedY;
            fWidth = savedWidth;
            fHeight = savedHeight;
        }
    }
}
