package com.mathworks.mwswing.desk;

import java.awt.Dimension;
import java.util.List;

/**
 * Modal dialog in which the user checks the documents to tile. The checked documents fill a grid
 * just big enough for them, in list order; a single one is shown maximized.
 */
class DTTileDialog extends DTChooseDocumentsDialog
{
    private final DTDocumentContainer fContainer;

    private DTTileDialog(DTDocumentContainer container, List all, List selected)
    {
        super(container.getDesktop(), container, "Tile", "button.OK", all, selected);
        fContainer = container;
    }

    @Override
    void apply(List<DTClient> chosen)
    {
        if (chosen.size() == 1) {
            fContainer.setArrangement(DTDocumentContainer.MAXIMIZED, null, true, true, chosen);
        } else {
            int columns = (int) Math.ceil(Math.sqrt(chosen.size()));
            Dimension grid = new Dimension(columns, (chosen.size() + columns - 1) / columns);
            fContainer.setArrangement(DTDocumentContainer.TILED, grid, true, true, chosen);
        }
    }

    /**
     * @param all the documents to offer, in order
     * @param selected those checked at first
     */
    static void show(DTDocumentContainer container, List all, List selected)
    {
        new DTTileDialog(container, all, selected).setVisible(true);
    }
}
