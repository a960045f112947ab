package com.mathworks.mwswing.desk;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * A property of a desktop occupant, with its default value. Its name, given by toString, is the
 * name of the PropertyChangeEvents that report it. DTClientProperty and DTGroupProperty add the
 * client and group ones; the constants here serve both.
 */
public class DTProperty {
    private final String fName;
    private final Object fDefaultValue;

    /**
     * Must stay above the constants: static fields initialize in textual order, and the
     * constructor adds the base properties to this list.
     */
    private static final List<DTProperty> sPropertyList = new ArrayList<DTProperty>();

    /**
     * Where an undocked occupant's frame is kept: anywhere, on the screen, or on the main frame.
     */
    public enum Bounding { NONE, SCREEN, MAIN_FRAME }

    /**
     * An icon property value meaning "no icon", so that no substitute icon is looked for.
     */
    public static final Icon NULL_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return 0;
        }

        public int getIconHeight() {
            return 0;
        }
    };

    public static final DTProperty NAME = new DTProperty("Name", null);
    public static final DTProperty TITLE = new DTProperty("Title", null);
    public static final DTProperty ICON = new DTProperty("Icon", null);
    public static final DTProperty SMALL_ICON = new DTProperty("Small Icon", null);
    public static final DTProperty MENU_BAR = new DTProperty("Menu Bar", null);
    public static final DTProperty TOOL_BAR = new DTProperty("Tool Bar", null);
    public static final DTProperty STATUS_BAR = new DTProperty("Status Bar", null);
    public static final DTProperty PERMIT_USER_CLOSE = new DTProperty("Permit User Close", Boolean.TRUE);
    public static final DTProperty PERMIT_USER_UNDOCK = new DTProperty("Permit User Undock", Boolean.TRUE);
    public static final DTProperty PERMIT_USER_MINIMIZE = new DTProperty("Permit User Minimize", Boolean.TRUE);
    public static final DTProperty PERMIT_USER_MAXIMIZE = new DTProperty("Permit User Maximize", Boolean.TRUE);
    public static final DTProperty HIDE_TITLE_WHEN_SOLO = new DTProperty("Hide Title When Solo", Boolean.FALSE);
    public static final DTProperty HEAVYWEIGHT = new DTProperty("Heavyweight", Boolean.FALSE);
    public static final DTProperty ALLOW_FORCED_CLOSE = new DTProperty("Allow Forced Close", Boolean.FALSE);
    public static final DTProperty UNDOCKED_BOUNDING = new DTProperty("Undocked Bounding", Bounding.NONE);
    public static final DTProperty ON_TOP_WHEN_UNDOCKED = new DTProperty("On Top When Undocked", Boolean.FALSE);
    public static final DTProperty GUEST = new DTProperty("Guest", Boolean.FALSE);
    /**
     * Close handshake: a closing listener sets VETO_CLOSE (TRUE or the reply listener) or
     * DEFER_CLOSE, and later answers a deferred close with VETO_CLOSE or APPROVE_CLOSE set to the
     * DTCloseReplyListener from the closing event's data.
     */
    public static final DTProperty VETO_CLOSE = new DTProperty("Veto Close", null);
    public static final DTProperty DEFER_CLOSE = new DTProperty("Defer Close", null);
    public static final DTProperty APPROVE_CLOSE = new DTProperty("Approve Close", null);

    protected DTProperty(String name, Object defaultValue) {
        fName = name;
        fDefaultValue = defaultValue;
        if (getClass() == DTProperty.class) {
            sPropertyList.add(this);
        }
    }

    /**
     * @return the properties declared here, in declaration order (read-only)
     */
    static List<DTProperty> getPropertyList() {
        return Collections.unmodifiableList(sPropertyList);
    }

    public Object getDefaultValue() {
        return fDefaultValue;
    }

    public String toString() {
        return fName;
    }
}
