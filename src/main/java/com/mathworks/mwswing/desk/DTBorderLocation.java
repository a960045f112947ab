/*
 * Keeps one edge as an int and stores it in an XML element's "Edge" attribute through
 * DTNestedLocation helpers, which also read the bounds that DTLocation handles.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;

import java.util.zip.DataFormatException;

import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Location of an occupant at an edge of a border container: minimized to the NORTH, EAST, SOUTH
 * or WEST edge, or maximized over the center (SwingConstants.CENTER, 0).
 */
class DTBorderLocation extends DTLocation
{
    private static final String EDGE_ATTRIBUTE = "Edge";

    private final int fEdge;

    DTBorderLocation(int edge)
    {
        fEdge = edge;
    }

    DTBorderLocation(DTBorderLocation location)
    {
        super(location);
        fEdge = location.fEdge;
    }

    DTBorderLocation(SimpleElement element) throws DataFormatException
    {
        // CENTER is the fallback passed to readInt, and it makes the read location maximized.
        fEdge = DTNestedLocation.readInt(element, EDGE_ATTRIBUTE, SwingConstants.CENTER);
        DTNestedLocation.readBounds(this, element);
    }

    public int getEdge()
    {
        return fEdge;
    }

    public boolean isMaximized()
    {
        return fEdge == SwingConstants.CENTER;
    }

    /**
     * This is the exact complement of isMaximized: any value other than CENTER counts as
     * minimized, including values outside the four edges.
     */
    public boolean isMinimized()
    {
        return fEdge != SwingConstants.CENTER;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof DTBorderLocation && super.equals(obj) && fEdge == ((DTBorderLocation) obj).fEdge;
    }

    public int hashCode()
    {
        // Only the edge is hashed; objects equal under equals share an edge, so the hash stays
        // consistent.
        return fEdge;
    }

    Element toXML(Document document)
    {
        // The edge is written as a decimal string, for example SwingConstants.NORTH becomes "1".
        return DTNestedLocation.write(super.toXML(document), this, BORDER_VALUE, EDGE_ATTRIBUTE, Integer.toString(fEdge));
    }
}
