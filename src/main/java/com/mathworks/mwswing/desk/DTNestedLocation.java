package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;

import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Location of an occupant in a nest of split areas: a path of directions (SwingConstants NORTH,
 * EAST, SOUTH, WEST) taken from the whole area down to the occupant's. As text the path is a
 * string of the letters N, E, S and W: "EN" is the north part of the east part.
 */
class DTNestedLocation extends DTLocation
{
    private static final String PATH_ATTRIBUTE = "Path";
    private static final String LETTERS = "NESW";
    private static final int[] DIRECTIONS =
        { SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH, SwingConstants.WEST };

    private int[] fPath;

    /**
     * The whole area.
     */
    DTNestedLocation()
    {
        fPath = new int[0];
    }

    DTNestedLocation(int[] directions)
    {
        fPath = directions.clone();
    }

    /**
     * @throws IllegalArgumentException if the path has a letter other than N, E, S and W
     */
    DTNestedLocation(String path)
    {
        fPath = parse(path);
        if (fPath == null) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
    }

    DTNestedLocation(DTNestedLocation location)
    {
        super(location);
        fPath = location.fPath.clone();
    }

    DTNestedLocation(SimpleElement element) throws DataFormatException
    {
        String path = element.getAttribute(PATH_ATTRIBUTE);
        fPath = parse(path == null ? "" : path);
        if (fPath == null) {
            throw new DataFormatException("Invalid Path: " + path);
        }
        readBounds(this, element);
    }

    private static int[] parse(String path)
    {
        int[] directions = new int[path.length()];
        for (int i = 0; i < directions.length; i++) {
            int letter = LETTERS.indexOf(Character.toUpperCase(path.charAt(i)));
            if (letter == -1) {
                return null;
            }
            directions[i] = DIRECTIONS[letter];
        }
        return directions;
    }

    /** Takes the path that the occupant's place has come to have. */
    void setPath(int[] directions)
    {
        fPath = directions.clone();
    }

    int getPathLength()
    {
        return fPath.length;
    }

    /**
     * @return the direction of the given step, or -1 past the end of the path
     */
    int getDirection(int index)
    {
        return index < fPath.length ? fPath[index] : -1;
    }

    public String getPath()
    {
        StringBuilder path = new StringBuilder(fPath.length);
        for (int direction : fPath) {
            for (int i = 0; i < DIRECTIONS.length; i++) {
                if (DIRECTIONS[i] == direction) {
                    path.append(LETTERS.charAt(i));
                }
            }
        }
        return path.toString();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof DTNestedLocation && super.equals(obj)
            && Arrays.equals(fPath, ((DTNestedLocation) obj).fPath);
    }

    public int hashCode()
    {
        return Arrays.hashCode(fPath);
    }

    Element toXML(Document document)
    {
        return write(super.toXML(document), this, NESTED_VALUE, PATH_ATTRIBUTE, getPath());
    }

    /**
     * Completes the element of a nested, tiled or border location: its type, its own attribute
     * and its bounds, leaving out unspecified values.
     */
    static Element write(Element element, DTLocation location, String type, String name, String value)
    {
        element.setAttribute(TYPE_ATTRIBUTE, type);
        element.setAttribute(name, value);
        String[] names = { X_ATTRIBUTE, Y_ATTRIBUTE, WIDTH_ATTRIBUTE, HEIGHT_ATTRIBUTE };
        int[] values = { location.fX, location.fY, location.fWidth, location.fHeight };
        for (int i = 0; i < names.length; i++) {
            if (values[i] != UNSPECIFIED) {
                element.setAttribute(names[i], Integer.toString(values[i]));
            }
        }
        return element;
    }

    /**
     * Reads the bounds that write wrote; a missing value stays unspecified.
     */
    static void readBounds(DTLocation location, SimpleElement element) throws DataFormatException
    {
        location.fX = readInt(element, X_ATTRIBUTE, UNSPECIFIED);
        location.fY = readInt(element, Y_ATTRIBUTE, UNSPECIFIED);
        location.fWidth = readInt(element, WIDTH_ATTRIBUTE, UNSPECIFIED);
        location.fHeight = readInt(element, HEIGHT_ATTRIBUTE, UNSPECIFIED);
    }

    static int readInt(SimpleElement element, String name, int missing) throws DataFormatException
    {
        String value = element.getAttribute(name);
        if (value == null || value.length() == 0) {
            return missing;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DataFormatException("Invalid " + name + ": " + value);
        }
    }
}
