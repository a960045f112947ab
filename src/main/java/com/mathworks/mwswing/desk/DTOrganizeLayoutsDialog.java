/*
 * Lets the user rename or delete saved user layouts, working directly on the files the library
 * maps each name to. The list is filled from the library by refresh, which runs at construction
 * and after each delete or rename. Rename and Delete are enabled only while a name is selected,
 * and they act on that selected name. Close disposes the dialog, as does the window's close box.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog listing the user layouts of a DTLayoutLibrary, which can be renamed or deleted.
 * A user layout is the file DTLayoutLibrary.getUserFile gives for its name.
 */
class DTOrganizeLayoutsDialog extends JDialog implements ActionListener, ListSelectionListener {

    private DTLayoutLibrary fLibrary;
    private Desktop fDesktop;
    private DefaultListModel<String> fNames = new DefaultListModel<String>();
    private JList<String> fList = new JList<String>(fNames);
    private JButton fRename = new JButton("Rename...");
    private JButton fDelete = new JButton("Delete");
    private JButton fClose = new JButton("Close");

    DTOrganizeLayoutsDialog(DTLayoutLibrary library, Desktop desktop, Frame owner) {
        // The title comes from the menu item's text, with its ampersand removed and any "..."
        // dropped.
        super(owner, MJUtilities.exciseAmpersand(desktop.getString("menuitem.OrganizeLayouts")).replace("...", ""), true);
        setName("OrganizeLayoutsDialog");
        fLibrary = library;
        fDesktop = desktop;
        fList.setName("LayoutList");
        fList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fList.setVisibleRowCount(8);
        fList.addListSelectionListener(this);
        fRename.setName("RenameLayout");
        fDelete.setName("DeleteLayout");
        fClose.setName("Close");
        // A single-column grid gives the buttons equal widths with a 5-pixel gap. The FlowLayout
        // wrapper keeps them at their preferred height instead of stretching them down the east
        // side.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        for (JButton button : new JButton[] {fRename, fDelete, fClose}) {
            button.addActionListener(this);
            buttons.add(button);
        }
        JPanel east = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        east.add(buttons);
        JPanel content = new JPanel(new BorderLayout(10, 0));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(fList), BorderLayout.CENTER);
        content.add(east, BorderLayout.EAST);
        setContentPane(content);
        // Pressing Enter triggers Close.
        getRootPane().setDefaultButton(fClose);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The list is filled before pack, so the dialog's size accounts for the layout names.
        refresh(null);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Reloads every user layout name from the library and selects select, or the first name when
     * select is null. When there are no names, nothing is selected.
     */
    private void refresh(String select) {
        fNames.clear();
        for (int i = 0, n = fLibrary.userLayoutCount(); i < n; i++) {
            fNames.addElement(fLibrary.getUserLayoutName(i));
        }
        fList.setSelectedValue(select != null ? select : (fNames.isEmpty() ? null : fNames.get(0)), true);
        // Called directly so the button states match the new selection even when no selection
        // event fires.
        valueChanged(null);
    }

    public void valueChanged(ListSelectionEvent e) {
        boolean selected = fList.getSelectedValue() != null;
        fRename.setEnabled(selected);
        fDelete.setEnabled(selected);
    }

    public void actionPerformed(ActionEvent e) {
        // The selected name is read before dispatch. Rename and Delete with no selection do
        // nothing.
        String name = fList.getSelectedValue();
        if (e.getSource() == fClose) {
            dispose();
        } else if (name != null && e.getSource() == fDelete) {
            if (JOptionPane.showConfirmDialog(this, "Delete layout \"" + name + "\"?", getTitle(),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                fLibrary.getUserFile(name).delete();
                refresh(null);
            }
        } else if (name != null && e.getSource() == fRename) {
            String newName = (String) JOptionPane.showInputDialog(this, fDesktop.getString("message.EnterLayoutName"),
                    getTitle(), JOptionPane.PLAIN_MESSAGE, null, null, name);
            // Cancel, a blank entry, or the same name leaves everything as is. An entry such as "
            // Work  " is trimmed to "Work" before use.
            if (newName == null || (newName = newName.trim()).length() == 0 || newName.equals(name)) {
                return;
            }
            File target = fLibrary.getUserFile(newName);
            // An existing layout with the new name is overwritten only after the user agrees. Its
            // file is deleted first so the rename can take its place.
            if (fLibrary.hasUserLayoutName(newName)) {
                if (JOptionPane.showConfirmDialog(this,
                        MessageFormat.format(fDesktop.getString("message.OverwriteLayout"), new Object[] {newName}),
                        fDesktop.getString("title.LayoutExists"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                target.delete();
            }
            // The library learns the new name only when the file rename succeeds. The list is
            // reloaded and the new name asked to be selected either way.
            if (fLibrary.getUserFile(name).renameTo(target)) {
                fLibrary.addUserLayout(newName);
            }
            refresh(newName);
        }
    }
}
