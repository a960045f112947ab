package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Title bar of an internal frame: icon and title on the left, the occupant's action buttons on
 * the right. The short title is shown when the title does not fit. It is drawn in the internal
 * frame colours of the look and feel, active while its frame is selected.
 */
class DTTitleBar extends MJPanel {

    private JLabel fLabel = new JLabel();
    private JPanel fButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    private String fTitle;
    private String fShortTitle;

    DTTitleBar() {
        setLayout(new BorderLayout(4, 0));
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
        fLabel.setName("TitleLabel");
        fButtons.setOpaque(false);
        add(fLabel, BorderLayout.CENTER);
        add(fButtons, BorderLayout.EAST);
        setSelected(false);
    }

    void setTitle(String title) {
        fTitle = title;
        fLabel.setToolTipText(title);
        revalidate();
        repaint();
    }

    void setShortTitle(String shortTitle) {
        fShortTitle = shortTitle;
        revalidate();
        repaint();
    }

    void setIcon(Icon icon) {
        fLabel.setIcon(icon);
    }

    /** Replaces the buttons with one per non-null action. */
    void setActions(Action... actions) {
        fButtons.removeAll();
        for (Action action : actions) {
            if (action != null) {
                fButtons.add(createButton(action));
            }
        }
        fButtons.revalidate();
        fButtons.repaint();
    }

    void setSelected(boolean selected) {
        Color background = UIManager.getColor(selected ? "InternalFrame.activeTitleBackground"
                                                       : "InternalFrame.inactiveTitleBackground");
        Color foreground = UIManager.getColor(selected ? "InternalFrame.activeTitleForeground"
                                                       : "InternalFrame.inactiveTitleForeground");
        setBackground(background != null ? background : UIManager.getColor("control"));
        fLabel.setForeground(foreground != null ? foreground : UIManager.getColor("controlText"));
    }

    public void doLayout() {
        // The label text is chosen here, where the width available to it is known.
        String text = fTitle == null ? "" : fTitle;
        if (fShortTitle != null) {
            int room = getWidth() - getInsets().left - getInsets().right - fButtons.getPreferredSize().width - 4
                       - (fLabel.getIcon() == null ? 0 : fLabel.getIcon().getIconWidth() + fLabel.getIconTextGap());
            if (fLabel.getFontMetrics(fLabel.getFont()).stringWidth(text) > room) {
                text = fShortTitle;
            }
        }
        if (!text.equals(fLabel.getText())) {
            fLabel.setText(text);
        }
        super.doLayout();
    }

    /**
     * A small borderless button that shows the action's icon, or its name when it has none.
     */
    static JButton createButton(Action action) {
        JButton button = new MJButton(action);
        if (action.getValue(Action.SMALL_ICON) != null) {
            button.setHideActionText(true);
        }
        Object name = action.getValue(Action.NAME);
        button.setToolTipText(name == null ? null : MJUtilities.exciseAmpersand(name.toString()));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        return button;
    }
}
