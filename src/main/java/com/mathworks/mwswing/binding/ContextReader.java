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
 * A reader to process XML for a context. This is typically used to parse out
 * the default actions of a context and default following contexts.
 * 
 * 
 */
public final class ContextReader {
  private final Context fContext;
  private final KeyBindingManagerRegistry fRegistry;
  private final static String TAG_ATTRIBUTE = "tag";

  private final Element fTopElement;

  /**
   * Create a new <code>ContextReader</code>
   * 
   * @param contextData
   *          an InputStream that contains XML for the default Contexts
   * @param kbManagerRegistry
   *          the {@link KeyBindingManagerRegistry} used to resolve actions, contexts and key
   *          binding sets for the parsed information
   * @throws ReadWriteException
   *           if there is a problem parsing the XML
   */
  public ContextReader(final InputStream contextData,
      final KeyBindingManagerRegistry kbManagerRegistry) throws ReadWriteException {
    if (contextData == null) {
      throw new IllegalArgumentException("InputStream cannot be null");
    }

    if (kbManagerRegistry == null) {
      throw new IllegalArgumentException("KeyBindingManagerRegistry cannot be null");
    }

    // The root element must be Context.
    fTopElement = KeyBindingReaderUtils.getTopElement(contextData,
        "Context");
    // The registry is assigned before the Action loop because createContextAction resolves through
    // it.
    fRegistry = kbManagerRegistry;

    final String contextID = fTopElement.getAttributes().getNamedItem("id").getNodeValue();

    // Every descendant Action is resolved in the registry, so its ActionData must already be
    // registered.
    final NodeList actionList = fTopElement.getElementsByTagName("Action");

    final Collection<ContextActionData> defaultActions = new LinkedList<ContextActionData>();
    for (int i = 0; i < actionList.getLength(); i++) {
      final Node action = actionList.item(i);
      defaultActions.add(createContextAction(action));
    }

    // The label is read only after all actions are built, and the Context is created from both.
    final ResourceBundle resource = KeyBindingReaderUtils.getResourceBundle(fTopElement);
    final String contextName = KeyBindingReaderUtils.getFromRes(resource,
        "Context", contextID, "Label");
    fContext = new Context(contextID, contextName, defaultActions);
  }

  /**
   * Gets the IDs of all actions which have the provided tag from the context data that this reader
   * was constructed with. If no action has the applied tag, then an empty collection is returned.
   * 
   * @param tag
   *          the tag for which to search
   * @return the collection of action IDs with the matching tag
   */
  public Collection<String> getActionsWithTag(final String tag) {
    // The DOM is scanned again on each call, which is why the root element is kept.
    final NodeList actionList = fTopElement.getElementsByTagName("Action");
    final List<String> actionsWithTag = new LinkedList<String>();
    for (int i = 0; i < actionList.getLength(); i++) {
      addIfTagMatches(tag, actionList.item(i), actionsWithTag);
    }
    return Collections.unmodifiableList(actionsWithTag);
  }

  private static void addIfTagMatches(final String tag, final Node action,
      final Collection<String> collector) {
    // Actions without a tag attribute are skipped. The match is an exact, case-sensitive equals.
    final Node tagNode = action.getAttributes().getNamedItem(TAG_ATTRIBUTE);
    if (tagNode != null && tagNode.getNodeValue().equals(tag)) {
      collector.add(action.getAttributes().getNamedItem("id")
          .getNodeValue());
    }
  }

  private ContextActionData createContextAction(final Node action) {

    final String actionID = action.getAttributes().getNamedItem("id").getNodeValue();
    final ActionData actionData = fRegistry.getActionData(actionID);

    final ContextActionData toReturn = new ContextActionData(actionData);

    // Follows data and bindings are both added before initializationFinished finalizes the object.
    addFollowsInfo(action, toReturn);

    addCustomBindings(action, toReturn);

    toReturn.initializationFinished();

    return toReturn;
  }

  // See if this action has any follows information attached to it.
  private void addFollowsInfo(final Node actionNode, final ContextActionData toReturn) {
    String unspecifiedFollows = null;

    final Node followsNode = actionNode.getAttributes().getNamedItem(
        "follows");

    // An action-level follows attribute takes precedence. When it is present, the follows
    // attributes on KeySets, both Unspecified and named, are ignored.
    if (followsNode != null) {
      unspecifiedFollows = followsNode.getNodeValue();
    } else {
      final NodeList keySets = actionNode.getChildNodes();
      // The bound runs one past the last child. item returns null there, and the null check skips
      // it.
      for (int i = 0; i <= keySets.getLength(); i++) {
        final Node setNode = keySets.item(i);
        if (setNode != null && setNode.getNodeName().equals("KeySet")) {
          final String setName = setNode.getAttributes().getNamedItem("id").getNodeValue();

          if (setName.equals("Unspecified")) {
            final Node unspecifiedFollowsNode = setNode.getAttributes().getNamedItem(
                "follows");
            if (unspecifiedFollowsNode != null) {
              // If several Unspecified KeySets carry follows, the last one wins.
              unspecifiedFollows = unspecifiedFollowsNode.getNodeValue();
            }
          } else {
            final Node follows = setNode.getAttributes().getNamedItem(
                "follows");
            if (follows != null) {
              // The set and the followed context must both be known to the registry.
              toReturn
                  .setFollowsContext(fRegistry.getDefaultKeyBindingSet(setName), fRegistry
                      .getContext(follows.getNodeValue()));
            }
          }
        }
      }
    }

    if (unspecifiedFollows != null) {
      toReturn.setUnspecifiedFollowsContext(fRegistry.getContext(unspecifiedFollows));
    }

  }

  // See if this action has a custom context specific key stroke.
  private void addCustomBindings(final Node actionNode, final ContextActionData toReturn) {
    final NodeList keySets = actionNode.getChildNodes();
    for (int i = 0; i <= keySets.getLength(); i++) {
      final Node setNode = keySets.item(i);
      if (setNode != null) {
        if (setNode.getNodeName().equals("KeySet")) {
          final String setName = setNode.getAttributes().getNamedItem("id").getNodeValue();
          final List<KeyStrokeList> keyStrokeLists = KeyBindingReaderUtils.createKeyBindings(setNode);
          // An empty list adds nothing. Unlike ActionDataReader, an empty named set is not
          // recorded as explicitly having no bindings.
          if (keyStrokeLists != null) {
            if (setName.equals("Unspecified")) {
              for (final KeyStrokeList keyStrokeList : keyStrokeLists) {
                toReturn.addUnspecifiedBindings(keyStrokeList);
              }
            } else {
              for (final KeyStrokeList keyStrokeList : keyStrokeLists) {
                toReturn.addKeyBinding(fRegistry.getDefaultKeyBindingSet(setName), keyStrokeList);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Get the context this reader was constructed on.
   * 
   * @return the context for this reader
   */
  public Context getContext() {
    return fContext;
  }

}
