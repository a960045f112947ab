package com.mathworks.mwswing.desk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Modal dialog in which the user checks the documents to close; they are closed together in one
 * close transaction, which any of them may veto.
 */
class DTCloseDialog extends DTChooseDocumentsDialog
{
    private DTCloseDialog(Desktop desktop, DTDocumentContainer container, List all, List selected)
    {
        super(desktop, container, "Close", "button.Close", all, selected);
    }

    @Override
    void addButtons(Desktop desktop, JPanel buttons, final int count)
    {
        JButton selectAll = new JButton(desktop.getString("button.SelectAll"));
        selectAll.setName("SelectAll");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                for (int i = 0; i < count; i++) {
                    fList.getCheckModel().setIndexChecked(i, true);
                }
            }
        });
        buttons.add(selectAll);
    }

    @Override
    void apply(List<DTClient> chosen)
    {
        new DTCloseTransaction(chosen).start();
    }

    /**
     * @param all the documents to offer, in order
     * @param selected those checked at first
     */
    static void show(Desktop desktop, DTDocumentContainer container, List all, List selected)
    {
        new DTCloseDialog(desktop, container, all, selected).setVisible(true);
    }
}
