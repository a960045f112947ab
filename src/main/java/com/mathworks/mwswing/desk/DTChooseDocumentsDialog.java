/*
 * Fills the list from each document's short title and checks those found in selected. Approve and
 * Cancel both dispose the dialog, but only approve collects the checked documents and calls apply.
 * Subclasses put extra buttons ahead of approve through addButtons.
 */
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
 * Modal dialog in which the user checks documents of a list; its approve button, enabled while
 * any is checked, hands the checked ones, in list order, to {@link #apply}.
 */
abstract class DTChooseDocumentsDialog extends JDialog
{
    /**
     * Row i of this list always stands for all.get(i), so indexes map straight back to documents;
     * subclasses may reach it to change the checks.
     */
    final CheckBoxList fList;

    /**
     * @param key the name of the list and its approve button, and the end of the title and label
     *        keys ("title.&lt;key&gt;Documents", "label.ChooseDocumentsTo&lt;key&gt;")
     */
    DTChooseDocumentsDialog(Desktop desktop, DTDocumentContainer container, String key, String approveKey,
                            final List all, List selected)
    {
        // Its owner is the window that holds the container, and it is modal to the whole
        // application.
        super(SwingUtilities.windowForComponent(container), desktop.getString("title." + key + "Documents"),
              ModalityType.APPLICATION_MODAL);
        DefaultListModel model = new DefaultListModel();
        for (Object doc : all) {
            // Every element of all must be a DTClient, or this cast throws ClassCastException.
            model.addElement(((DTClient) doc).getShortTitle());
        }
        fList = new CheckBoxList(model);
        fList.setName(key + "List");
        for (int i = 0; i < all.size(); i++) {
            // contains relies on equals, and documents in selected that are missing from all are
            // ignored.
            fList.getCheckModel().setIndexChecked(i, selected.contains(all.get(i)));
        }
        final JButton approve = new JButton(desktop.getString(approveKey));
        approve.setName(key);
        approve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                List<DTClient> chosen = new ArrayList<DTClient>();
                for (int i = 0; i < all.size(); i++) {
                    if (fList.isIndexChecked(i)) {
                        chosen.add((DTClient) all.get(i));
                    }
                }
                // Disposing first means apply runs after the dialog is gone, even when apply opens
                // other windows.
                dispose();
                apply(chosen);
            }
        });
        ChangeListener enabler = new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                boolean any = false;
                for (int i = 0; i < all.size(); i++) {
                    any |= fList.isIndexChecked(i);
                }
                approve.setEnabled(any);
            }
        };
        fList.getCheckModel().addChangeListener(enabler);
        // Called once by hand, with a null event the listener never reads, to set the starting
        // state; when all is empty the approve button stays disabled.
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
        // The document count is passed so that extra buttons can loop over every row.
        addButtons(desktop, buttons, all.size());
        buttons.add(approve);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(desktop.getString("label.ChooseDocumentsTo" + key)), BorderLayout.NORTH);
        content.add(new JScrollPane(fList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter triggers approve, but only while approve is enabled.
        getRootPane().setDefaultButton(approve);
        pack();
        setLocationRelativeTo(container);
    }

    /** Adds the buttons that come before the approve button; none here. */
    void addButtons(Desktop desktop, JPanel buttons, int count)
    {
    }

    /** Acts on the checked documents once the dialog is gone. */
    abstract void apply(List<DTClient> chosen);
}
