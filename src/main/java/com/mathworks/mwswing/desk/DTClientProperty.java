/*
 * Defines fifteen named desktop client properties as constants of a class whose constructors are
 * private, so no other instances can be made. Each constant registers itself in a list that starts
 * as a copy of DTProperty.getPropertyList(). getClientPropertyList exposes that list read-only
 * within the package.
 */
package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DTClientProperty extends DTProperty {
    private DTClientProperty( String name ) {
		// Properties built with this constructor have a null default value.
		this(name, null);
    }

    private DTClientProperty( String name, Object defaultValue ) {
        super(name, defaultValue);
        // This add needs sClientPropertyList to be assigned already. Its declaration sits above
        // the constants and static fields initialize in textual order, so moving it below them
        // would leave it null when the first constant is built.
        sClientPropertyList.add(this);
    }

    private static List<DTProperty> sClientPropertyList =
			new ArrayList<DTProperty>(DTProperty.getPropertyList());
    /**
     * The unmodifiable wrapper stops callers from adding or removing entries. Because the
     * constructors are private and run only for the constants, the list is complete once class
     * initialization ends.
     */
    static List<DTProperty> getClientPropertyList() {
        return Collections.unmodifiableList(sClientPropertyList);
    }

    public static final DTClientProperty SHORT_TITLE = new DTClientProperty("Short Title");
    public static final DTClientProperty CONTEXT_MENU = new DTClientProperty("Context Menu");
    public static final DTClientProperty MULTIPLE_INSTANCES = new DTClientProperty("Multiple Instances", Boolean.FALSE);
    public static final DTClientProperty GROUP = new DTClientProperty("Group");
    public static final DTClientProperty DOCKABLE = new DTClientProperty("Dockable", Boolean.TRUE);
    public static final DTClientProperty DONT_REOPEN = new DTClientProperty("Dont Reopen", Boolean.FALSE);
    public static final DTProperty PERMIT_CLOSE_UPON_LAYOUT = new DTClientProperty("Permit Close Upon Layout", Boolean.TRUE);
    public static final DTClientProperty DONT_MERGE_MENU = new DTClientProperty("Dont Merge Menu", Boolean.FALSE);
    public static final DTClientProperty TITLE_TRIMMER = new DTClientProperty("Title Trimmer");
    public static final DTClientProperty OFFER_TOOLBAR_TOGGLES = new DTClientProperty("Offer Toolbar Toggles", Boolean.TRUE);
    public static final DTClientProperty WANT_TOP_SEPARATOR = new DTClientProperty("Want Top Separator");
    public static final DTClientProperty DEBUGGER_TO_FRONT = new DTClientProperty("EditorToFrontWhileDebugging", Boolean.FALSE);
    public static final DTClientProperty MAINTAIN_ASPECT_RATIO = new DTClientProperty("Maintain Aspect Ratio", Boolean.FALSE);
    public static final DTClientProperty WANT_ALL_CONTROL_KEYS = new DTClientProperty("Want All Control Keys");
    public static final DTClientProperty HONOR_PREFERRED_SIZE_WHEN_DOCKED = new DTClientProperty("Honor Preferred Size When Docked");
}
