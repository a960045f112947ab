package com.mathworks.mwswing.binding;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A reader to process XML for various actions. This is typically used to parse out
 * default key bindings and action data from an XML source.
 * 
 * 
 */
public final class ActionDataReader {
  private final List<ActionData> fActions = new LinkedList<ActionData>();
  private static final String ACTIONS_TAG = "Actions";
  private static final String ICON_TAG = "Icon";
  private static final String ALT_ID_TAG = "AltID";
  private static final String ICON_PACKAGE_ATTRIBUTE = "package";

  private static final String CATEGORY_RES = "Category";
  private static final String DESCRIPTION_RES = "Description";
  private static final String TOOLTIP_RES = "Tooltip";
  private static final String PREF_PANEL_NAME_RES = "PreferenceLabel";

  private final ResourceBundle fResBundle;

  /**
   * Create a new <code>ActionDataReader</code>
   * 
   * @param actions
   *          an InputStream that contains XML for the default Actions
   * @param kbManagerRegistry
   *          the {@link KeyBindingManagerRegistry} used to resolve key binding sets for the
   *          parsed information
   * @throws ReadWriteException
   *           if there is a problem parsing the input XML document
   */
  public ActionDataReader(final InputStream actions,
      final KeyBindingManagerRegistry kbManagerRegistry) throws ReadWriteException {
    if (actions == null) {
      throw new IllegalArgumentException("InputStream cannot be null");
    }

    if (kbManagerRegistry == null) {
      throw new IllegalArgumentException("KeyBindingManagerRegistry cannot be null");
    }

    // The root element must be Actions. The resource bundle holding labels and the other text is
    // named by that root.
    final Element topElement = KeyBindingReaderUtils.getTopElement(actions, ACTIONS_TAG);
    fResBundle = KeyBindingReaderUtils.getResourceBundle(topElement);
    // This is a descendant search in document order, so Action elements at any depth are read, and
    // fActions keeps that order.
    final NodeList actionList = topElement
        .getElementsByTagName("Action");
    for (int i = 0; i < actionList.getLength(); i++) {
      final Node action = actionList.item(i);
      final ActionData parsed = createAction(action, kbManagerRegistry);
      fActions.add(parsed);
    }
  }

  private ActionData createAction(final Node action, KeyBindingManagerRegistry registry)
      throws ReadWriteException {
    // Every Action needs an id attribute. Without it, getNamedItem returns null and this throws
    // NullPointerException.
    final String actionID = action.getAttributes().getNamedItem("id").getNodeValue();

    // icon tag Icon may have a package attribute in addition to the value:
    final String[] icon = KeyBindingReaderUtils.getNodeValue(action, ICON_TAG, ICON_PACKAGE_ATTRIBUTE);
    // The lookup yields {name, package}. With no Icon element, both are null and getIcon returns
    // null.
    final String iconName = icon != null ? icon[0] : null;
    final String iconPackage = icon != null ? icon[1] : null;

    // Label, Category and Description must exist in the bundle. Tooltip and PreferenceLabel are
    // optional, and ActionData supplies defaults for them.
    final ActionData toReturn = new ActionData(actionID,
        getFromRes(actionID, "Label", true),
        getFromRes(actionID, CATEGORY_RES, true),
        getFromRes(actionID, DESCRIPTION_RES, true),
        getFromRes(actionID, TOOLTIP_RES, false), iconName, iconPackage, getFromRes(actionID,
            PREF_PANEL_NAME_RES, false));

    final NodeList keySets = action.getChildNodes();
    // The bound runs one past the last child. item returns null there, and the null check skips
    // it.
    for (int i = 0; i <= keySets.getLength(); i++) {
      final Node setNode = keySets.item(i);
      if (setNode != null) {
        if (setNode.getNodeName().equals("KeySet")) {
          final String setName = setNode.getAttributes().getNamedItem("id").getNodeValue();
          final List<KeyStrokeList> keyStrokeLists = KeyBindingReaderUtils.createKeyBindings(
              setNode, true);
          // An empty named KeySet is recorded as explicitly having no bindings. An empty
          // Unspecified set adds nothing, so the action keeps falling back.
          if (keyStrokeLists.isEmpty() && !setName.equals("Unspecified")) {
            toReturn.setNoBindingsForDefaultSet(registry.getDefaultKeyBindingSet(setName));
          } else {
            for (final KeyStrokeList keyStrokeList : keyStrokeLists) {
              // The id Unspecified is reserved for the fallback bindings used by sets with no
              // entry of their own.
              if (setName.equals("Unspecified")) {
                toReturn.addUnspecifiedBinding(keyStrokeList);
              } else {
                toReturn
                    .addDefaultSetBinding(registry.getDefaultKeyBindingSet(setName), keyStrokeList);
              }
            }
          }
        } else if (setNode.getNodeName().equals(ALT_ID_TAG)) {
          final Node altID = setNode.getAttributes().getNamedItem("id");
          toReturn.addAlternateID(altID.getNodeValue());
        }
      }
    }
    // This comes after all children are applied; before it, getBindings and equals throw.
    toReturn.initializationFinished();
    return toReturn;
  }

  /**
   * @return an unmodifiable collection of all the actions in the XML file to which this reader was
   *         constructed.
   */
  public Collection<ActionData> getActions() {
    return Collections.unmodifiableList(fActions);
  }

  private String getFromRes(final String actionID, final String key, final boolean failOnMissing)
      throws ReadWriteException {
    return KeyBindingReaderUtils.getFromRes(fResBundle, "Action",
        actionID, key, failOnMissing);
  }
}
