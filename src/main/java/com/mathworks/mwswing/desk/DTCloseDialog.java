package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.checkboxlist.CheckBoxList;

import java.awt.BorderLayout;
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
 * Modal dialog in which the user checks the documents to close; they are closed together in one
 * close transaction, which any of them may veto.
 */
class DTCloseDialog extends JDialog
{
    private DTCloseDialog(Desktop desktop, DTDocumentContainer container, final List all, List selected)
    {
        super(SwingUtilities.windowForComponent(container), desktop.getString("title.CloseDocuments"),
              ModalityType.APPLICATION_MODAL);
        DefaultListModel model = new DefaultListModel();
        for (Object doc : all) {
            model.addElement(((DTClient) doc).getShortTitle());
        }
        final CheckBoxList list = new CheckBoxList(model);
        list.setName("CloseList");
        for (int i = 0; i < all.size(); i++) {
            list.getCheckModel().setIndexChecked(i, selected.contains(all.get(i)));
        }
        final JButton close = new JButton(desktop.getString("button.Close"));
        close.setName("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                List<DTClient> chosen = new ArrayList<DTClient>();
                for (int i = 0; i < all.size(); i++) {
                    if (list.isIndexChecked(i)) {
                        chosen.add((DTClient) all.get(i));
                    }
                }
                dispose();
                new DTCloseTransaction(chosen).start();
            }
        });
        JButton selectAll = new JButton(desktop.getString("button.SelectAll"));
        selectAll.setName("SelectAll");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                for (int i = 0; i < all.size(); i++) {
                    list.getCheckModel().setIndexChecked(i, true);
                }
            }
        });
        ChangeListener enabler = new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                boolean any = false;
                for (int i = 0; i < all.size(); i++) {
                    any |= list.isIndexChecked(i);
                }
                close.setEnabled(any);
            }
        };
        list.getCheckModel().addChangeListener(enabler);
        enabler.stateChanged(null);
        JButton cancel = new JButton(desktop.getString("button.Cancel"));
        cancel.setName("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(selectAll);
        buttons.add(close);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(desktop.getString("label.ChooseDocumentsToClose")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(container);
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
