package com.mathworks.mwswing.binding;

import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.InitializationHelper;
import com.mathworks.util.InitializeBeforeAccess;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class represents data about an action. This includes data such as the icon, default key
 * bindings, and so on. The default key binding data is broken down into separate data sets.
 * 
 */
public final class ActionData extends AbstractNamedUniqueID implements InitializeBeforeAccess,
    ActionDataID {
  private final String fLabel;
  private final String fCategory;
  private final String fDescription;
  private final String fTooltip;
  private final String fIcon;
  private final String fIconPackage;
  private final String fPreferencePanelLabel;
  private final Set<String> fAlternateIDs = new HashSet<String>();
  private final List<KeyStrokeList> fUnspecifiedBindings = new LinkedList<KeyStrokeList>();
  private final Map<String, List<KeyStrokeList>> fKeyBindingsBySet = new HashMap<String, List<KeyStrokeList>>();

  private final InitializeBeforeAccess fInitializationHelper = new InitializationHelper();

  private static final List<KeyStrokeList> EMPTY_LIST = Collections.emptyList();

  ActionData(final String id, final String label, final String category,
      final String description, final String tooltip, final String icon, final String iconPackage,
      final String preferencePanelLabel) {
    // The name given to the superclass is the label with its mnemonic excised; fLabel keeps the
    // label as given, and getLabel returns that raw form.
    super(id, MJUtilities.exciseMnemonic(label));

    fLabel = label;
    assert fLabel != null : "Label cannot be null.";

    fCategory = category;
    assert fCategory != null : "Category cannot be null.";

    fDescription = description;
    assert fDescription != null : "Description cannot be null";

    // With no tooltip given, the tooltip falls back to the label with its mnemonic excised.
    fTooltip = tooltip == null ? MJUtilities.exciseMnemonic(fLabel) : tooltip;

    fIcon = icon;
    fIconPackage = iconPackage;

    // With no preference label given, this falls back to getName(), which the super call above has
    // already set.
    fPreferencePanelLabel = preferencePanelLabel == null ? getName() : preferencePanelLabel;

    // Every action starts with an explicit empty entry for the EMPTY set. getBindings then returns
    // nothing for that set instead of falling back to the unspecified bindings. A later
    // addDefaultSetBinding for EMPTY trips the assertion there.
    setNoBindingsForDefaultSet(DefaultKeyBindingSet.EMPTY);
  }

  ActionData(final String id, final String label, final String category,
      final String description, final String tooltip, final String icon) {
    this(id, label, category, description, tooltip, icon, null, null);
  }

  ActionData(final String id, final String label, final String category, final String description) {
    this(id, label, category, description, null, null);
  }

  /**
   * Duplicates are dropped and first-add order is kept, so list equality in
   * areCompletelyEquivalent is order sensitive.
   */
  void addUnspecifiedBinding(final KeyStrokeList binding) {
    checkMutable();
    if (!fUnspecifiedBindings.contains(binding)) {
      fUnspecifiedBindings.add(binding);
    }
  }

  /**
   * Marks a set as explicitly having no bindings. This must come before any addDefaultSetBinding
   * for the same set, and may be called only once per set.
   */
  void setNoBindingsForDefaultSet(final DefaultKeyBindingSetID set) {
    checkMutable();
    assert (fKeyBindingsBySet.get(set.getID()) == null) : "Cannot call this method after addDefaultSetBinding has been called";
    fKeyBindingsBySet.put(set.getID(), EMPTY_LIST);
  }

  void addDefaultSetBinding(final DefaultKeyBindingSetID set, final KeyStrokeList binding) {
    checkMutable();
    assert (binding != null) : "Call setNoBindingsForDefaultSet to signify no keybindings for this set";
    List<KeyStrokeList> list = fKeyBindingsBySet.get(set.getID());
    // An entry set to EMPTY_LIST must not receive bindings. Without assertions, add on that
    // immutable list throws UnsupportedOperationException.
    assert (!EMPTY_LIST.equals(list));
    if (null == list) {
      list = new LinkedList<KeyStrokeList>();
      fKeyBindingsBySet.put(set.getID(), list);
    }
    if (!list.contains(binding)) {
      list.add(binding);
    }
  }

  void addAlternateID(final String alternateID) {
    assert (alternateID != null) : "Alternate ID, if specified, must be non-null.";
    checkMutable();
    fAlternateIDs.add(alternateID);
  }

  /**
   * Get the {@link KeyStrokeList}s that exist for this action for the provided
   * {@link DefaultKeyBindingSetID}. If there are no explicit bindings for the provided id, then the
   * unspecified bindings are returned.
   * 
   * @param id
   *          the id for which to return keybindings
   * @return the {@link KeyStrokeList}s for the action in the provided set
   */
  public List<KeyStrokeList> getBindings(final DefaultKeyBindingSetID id) {
    // This is a read, so it is only valid after initializationFinished.
    checkImmutable();
    List<KeyStrokeList> bindingsForSet = fKeyBindingsBySet.get(id.getID());
    // Only a missing entry falls back to the unspecified bindings. An explicit EMPTY_LIST entry
    // returns empty.
    if (bindingsForSet == null) {
      bindingsForSet = fUnspecifiedBindings;
    }
    // This is a read-only view of the live list, not a copy.
    return Collections.unmodifiableList(bindingsForSet);
  }

  /**
   * Get the label for this action. Such as "Cut"
   * 
   * @return the label for this action.
   */
  public String getLabel() {
    return fLabel;
  }

  /**
   * Get the category for this action. This is a general category such as "Edit" or "File" for
   * grouping like actions together.
   * 
   * @return the category for this action
   */
  public String getCategory() {
    return fCategory;
  }

  /**
   * Get the description for this action. This is generally very short and used in the menu shortcut
   * editor.
   * 
   * @return the description for this action.
   */
  public String getDescription() {
    return fDescription;
  }

  /**
   * The tooltip for this action. It is often a longer description than the one returned from
   * {@link #getDescription()}.
   * 
   * @return the tooltip for this action.
   */
  public String getTooltip() {
    return fTooltip;
  }

  /**
   * @return the icon for this action or <code>null</code> if there isn't an icon associated with
   *         the action
   */
  public Icon getIcon() {
    ImageIcon icon = null;
    if (fIcon != null) {
      // With no package, the icon is looked up as a common icon; otherwise it is looked up within
      // the package.
      icon = fIconPackage == null ? IconEnumerationUtils.findCommonIcon(fIcon)
          : IconEnumerationUtils.findIcon(fIconPackage, fIcon);
    }
    return icon;
  }

  /**
   * @return the name for the icon associated with this action or <code>null</code>
   *         if there isn't an icon associated with the action.
   */
  public String getIconName() {
    return fIcon;
  }

  /**
   * @return the name of this action to use when sub-panels of the preference panel are shown for
   *         each category.
   */
  public String getPreferencePanelLabel() {
    return fPreferencePanelLabel;
  }

  /**
   * Get all the alternate IDs with which this action can sometimes be referenced.  This set will
   * often be empty.
   * 
   * @return returned set is guaranteed to be an unmodifiable set.
   */
  public Set<String> getAlternateIDs() {
    return Collections.unmodifiableSet(fAlternateIDs);
  }

  /**
   * Two {@code ActionData} objects are the same if they have the same ID.
   */
  @Override
  public boolean equals(final Object object) {
    // Equality uses only the ID. areCompletelyEquivalent compares every field. Because of
    // checkImmutable, hashing or comparing before initializationFinished throws.
    checkImmutable();
    if (!(object instanceof ActionData)) {
      return false;
    }
    final ActionData ad = (ActionData) object;
    return ad.getID().equals(this.getID());
  }

  @Override
  public int hashCode() {
    checkImmutable();

    // The hash depends only on the ID, matching equals; for example, an ID hash of 1 gives 630.
    final int PRIME = 629;
    return PRIME + this.getID().hashCode();
  }

  /**
   * Ends the mutable phase. The readers call this once all bindings, follows data and alternate
   * IDs are added.
   */
  public void initializationFinished() {
    fInitializationHelper.initializationFinished();
  }

  public void checkMutable() throws IllegalStateException {
    fInitializationHelper.checkMutable();
  }

  public void checkImmutable() throws IllegalStateException {
    fInitializationHelper.checkImmutable();
  }

  /**
   * Both actions must be finished. Every field is compared, including both binding maps by
   * content.
   */
  static boolean areCompletelyEquivalent(final ActionData one, final ActionData two) {
    one.checkImmutable();
    two.checkImmutable();
    return
    // Make sure that the IDs are the same
        one.getID().equals(two.getID()) &&

            // Make sure that the category is the same
            one.getCategory().equals(two.getCategory()) &&

            // Make sure that the description is the same
            one.getDescription().equals(two.getDescription()) &&

            // Make sure that the icon name are the same
            Objects.equals(one.getIconName(), two.getIconName()) &&

            // Make sure that the label is the same
            one.getLabel().equals(two.getLabel()) &&

            // Make sure that the tooltip is the same
            one.getTooltip().equals(two.getTooltip()) &&

            one.fUnspecifiedBindings.equals(two.fUnspecifiedBindings) &&

            one.fKeyBindingsBySet.equals(two.fKeyBindingsBySet) &&

            // Make sure that the alternate IDs are the same.
            (((one.getAlternateIDs() == null && two.getAlternateIDs() == null) || one
                .getAlternateIDs().equals(two.getAlternateIDs())) && 
                one.getPreferencePanelLabel().equals(two.getPreferencePanelLabel()));
  }

}
