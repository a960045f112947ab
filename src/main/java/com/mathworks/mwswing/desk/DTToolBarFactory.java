package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJToolBar;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Builds toolbars from a tool set and a configuration.
 */
public final class DTToolBarFactory {

    private DTToolBarFactory() {
    }

    /**
     * Creates the toolbar described by the info, laid out by the configuration (null for the
     * default one). The toolbar carries its key and label as the client properties "ToolBarKey"
     * and "ToolBarLabel".
     *
     * @param provider the toolbar owner's property provider; an item without an action in the
     *        tool set takes the action a JComponent provider has under the item key
     */
    public static JToolBar createToolBar(DTToolBarInfo info, DTToolBarConfiguration config, Object provider) {
        JToolBar toolBar = new MJToolBar();
        toolBar.setFloatable(false);
        toolBar.setName(info.getLabel());
        toolBar.putClientProperty("ToolBarKey", info.getKey());
        toolBar.putClientProperty("ToolBarLabel", info.getLabel());
        udpateToolBar(toolBar, info.getToolSet(), config != null ? config : info.getDefaultConfig(), provider);
        return toolBar;
    }

    /**
     * Replaces the toolbar's items by the visible items of the configuration, in order. Keys the
     * tool set lacks are skipped; adjacent radio button items share one button group.
     */
    public static void udpateToolBar(JToolBar toolBar, DTToolSet toolSet, DTToolBarConfiguration config, Object provider) {
        toolBar.removeAll();
        ButtonGroup group = null;
        for (String key: config.getVisibleItemKeys()) {
            if (DTToolBarConfiguration.SEPARATOR_KEY.equals(key)) {
                toolBar.addSeparator();
                group = null;
                continue;
            }
            Action action = toolSet.getAction(key);
            if (action == null && provider instanceof JComponent) {
                action = ((JComponent) provider).getActionMap().get(key);
            }
            if (action == null) {
                continue;
            }
            AbstractButton button;
            DTToolSet.ItemType type = toolSet.getType(key);
            if (type == DTToolSet.ItemType.BUTTON) {
                button = new JButton(action);
                group = null;
            } else {
                button = new JToggleButton(action);
                if (type == DTToolSet.ItemType.RADIO_BUTTON) {
                    if (group == null) {
                        group = new ButtonGroup();
                    }
                    group.add(button);
                } else {
                    group = null;
                }
            }
            if (toolSet.includeLabelOnBar(key)) {
                toolBar.add(new JLabel(toolSet.getLabel(key) + ":"));
            }
            button.setHideActionText(toolSet.getIcon(key) != null);
            button.setFocusable(false);
            button.setName(key);
            toolBar.add(button);
        }
    }
}
