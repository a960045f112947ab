/*
 * Adds a tile index to the base location data. It is written as the Tile attribute next to the
 * bounds that DTNestedLocation handles and read back from there, and equality compares both the
 * base data and the tile.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;

import java.util.zip.DataFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Location of a document in a tile of a tiled pane; tile -1 means no tile chosen yet.
 */
class DTTiledLocation extends DTLocation
{
    private static final String TILE_ATTRIBUTE = "Tile";

    private int fTile;

    DTTiledLocation(int tile)
    {
        fTile = tile;
    }

    DTTiledLocation(DTTiledLocation location)
    {
        super(location);
        fTile = location.fTile;
    }

    DTTiledLocation(SimpleElement element) throws DataFormatException
    {
        fTile = DTNestedLocation.readInt(element, TILE_ATTRIBUTE, -1);
        DTNestedLocation.readBounds(this, element);
    }

    public int getTile()
    {
        return fTile;
    }

    void setTile(int tile)
    {
        fTile = tile;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof DTTiledLocation && super.equals(obj) && fTile == ((DTTiledLocation) obj).fTile;
    }

    public int hashCode()
    {
        // Only the tile feeds the hash, which stays consistent with equals because equal locations
        // always have equal tiles.
        return fTile;
    }

    Element toXML(Document document)
    {
        // The tile is written as its decimal string, -1 included, so an unplaced document is saved
        // as unplaced.
        return DTNestedLocation.write(super.toXML(document), this, TILED_VALUE, TILE_ATTRIBUTE, Integer.toString(fTile));
    }
}
