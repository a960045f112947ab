package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The group properties. The ones groups share with clients (NAME, TITLE, ICON, SMALL_ICON,
 * MENU_BAR, TOOL_BAR, STATUS_BAR, PERMIT_USER_CLOSE/UNDOCK/MINIMIZE/MAXIMIZE, GUEST ...) are
 * DTProperty's own objects, reached through this class by inheritance.
 */
public final class DTGroupProperty extends DTProperty {
    private DTGroupProperty(String name, Object defaultValue) {
        super(name, defaultValue);
        sGroupPropertyList.add(this);
    }

    /**
     * Must stay above the constants. It starts with the base properties, followed by the group
     * ones in declaration order.
     */
    private static List<DTProperty> sGroupPropertyList = new ArrayList<DTProperty>(DTProperty.getPropertyList());

    static List<DTProperty> getGroupPropertyList() {
        return Collections.unmodifiableList(sGroupPropertyList);
    }

    /** Values of EMPTY_REOPEN_POLICY: reopen an empty group never, or always. */
    public static final Integer NEVER = Integer.valueOf(0);
    public static final Integer ALWAYS = Integer.valueOf(1);

    public static final DTGroupProperty DROP_LISTENER = new DTGroupProperty("Drop Listener", null);
    public static final DTGroupProperty NEW_ACTION = new DTGroupProperty("New Action", null);
    public static final DTGroupProperty ALLOW_TOOLBAR_REARRANGEMENT = new DTGroupProperty("Allow Toolbar Rearrangement", Boolean.TRUE);
    public static final DTGroupProperty APPEND_DOCUMENT_TITLE = new DTGroupProperty("Append Document Title", Boolean.TRUE);
    public static final DTGroupProperty EMPTY_REOPEN_POLICY = new DTGroupProperty("Empty Reopen Policy", null);
    public static final DTGroupProperty PERMIT_USER_TILE = new DTGroupProperty("Permit User Tile", Boolean.TRUE);
    public static final DTGroupProperty PERMIT_USER_FLOAT = new DTGroupProperty("Permit User Float", Boolean.TRUE);
}
