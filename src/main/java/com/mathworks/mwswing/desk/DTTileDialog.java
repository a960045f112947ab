package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.checkboxlist.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog in which the user checks the documents to tile. The checked documents fill a grid
 * just big enough for them, in list order; a single one is shown maximized.
 */
class DTTileDialog extends JDialog
{
    private DTTileDialog(final DTDocumentContainer container, final List all, List selected)
    {
        super(SwingUtilities.windowForComponent(container), container.getDesktop().getString("title.TileDocuments"),
              ModalityType.APPLICATION_MODAL);
        Desktop desktop = container.getDesktop();
        DefaultListModel model = new DefaultListModel();
        for (Object doc : all) {
            model.addElement(((DTClient) doc).getShortTitle());
        }
        final CheckBoxList list = new CheckBoxList(model);
        list.setName("TileList");
        for (int i = 0; i < all.size(); i++) {
            list.getCheckModel().setIndexChecked(i, selected.contains(all.get(i)));
        }
        final JButton ok = new JButton(desktop.getString("button.OK"));
        ok.setName("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                List<DTClient> chosen = new ArrayList<DTClient>();
                for (int i = 0; i < all.size(); i++) {
                    if (list.isIndexChecked(i)) {
                        chosen.add((DTClient) all.get(i));
                    }
                }
                dispose();
                if (chosen.size() == 1) {
                    container.setArrangement(DTDocumentContainer.MAXIMIZED, null, true, true, chosen);
                } else {
                    int columns = (int) Math.ceil(Math.sqrt(chosen.size()));
                    Dimension grid = new Dimension(columns, (chosen.size() + columns - 1) / columns);
                    container.setArrangement(DTDocumentContainer.TILED, grid, true, true, chosen);
                }
            }
        });
        list.getCheckModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                ok.setEnabled(countChecked(list, all.size()) > 0);
            }
        });
        ok.setEnabled(countChecked(list, all.size()) > 0);
        JButton cancel = new JButton(desktop.getString("button.Cancel"));
        cancel.setName("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(desktop.getString("label.ChooseDocumentsToTile")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(container);
    }

    private static int countChecked(CheckBoxList list, int size)
    {
        int count = 0;
        for (int i = 0; i < size; i++) {
            count += list.isIndexChecked(i) ? 1 : 0;
        }
        return count;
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
