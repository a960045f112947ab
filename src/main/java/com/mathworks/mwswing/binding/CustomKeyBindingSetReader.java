package com.mathworks.mwswing.binding;

import com.mathworks.util.Log;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A reader class for importing a custom key binding set (see CustomKeyBindingSet).
 */
public final class CustomKeyBindingSetReader {
    private final CustomKeyBindingSet fCustomSet;
    private static final String SUPPORTS_MAC_ATTRIBUTE = "supportsmac";
    private final KeyBindingManagerRegistry fRegistry;

    /**
     * Construct a custom key binding reader.
     *
     * @param name     The name of the custom key binding.
     * @param id       The unique ID of the custom key binding.
     * @param stream   An input stream from which the custom key bindings set will be read.
     * @param registry Access to the installed keybinding manager for verification that the contexts and action data
     *                 references in the custom key bindings exist. If, for some reason, a context or action does not exist,
     *                 but the information appears in the file, a message is printed to the log.
     */
    public CustomKeyBindingSetReader(final String name, final String id, final InputStream stream, final KeyBindingManagerRegistry registry)
            throws ReadWriteException {
        if (stream == null)
            throw new IllegalArgumentException("InputStream cannot be null");
        if (registry == null)
            throw new IllegalArgumentException("KeyBindingManagerRegistry cannot be null");

        final Element topElement = KeyBindingReaderUtils.getTopElement(stream, "CustomKeySet");
        fRegistry = registry;
        // If the set doesn't show the mac support value, it is treated as not supported on Mac.
        final String parentSetID = topElement.getAttributes().getNamedItem("derivedfrom").getNodeValue();
        final Node item = topElement.getAttributes().getNamedItem(SUPPORTS_MAC_ATTRIBUTE);
        // Boolean.valueOf accepts "true" in any case; any other value, or no attribute, gives
        // false.
        final boolean supportsMac = item != null && Boolean.valueOf(item.getNodeValue());
        final Node modifiedDefaultItem = topElement.getAttributes().getNamedItem("modifieddefault");
        final boolean modifiedDefault = modifiedDefaultItem != null && Boolean.valueOf(modifiedDefaultItem.getNodeValue());
        fCustomSet = new CustomKeyBindingSet(id, fRegistry.getDefaultKeyBindingSet(parentSetID), name, supportsMac, modifiedDefault);

        // Matches Context elements at any depth, in document order.
        final NodeList nodes = topElement.getElementsByTagName("Context");
        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node node = nodes.item(i);
            addContextInfo(node);
        }
    }

    private void addContextInfo(final Node contextNode)
            throws ReadWriteException {
        final String contextID = contextNode.getAttributes().getNamedItem("id").getNodeValue();
        // Unknown contexts and actions are logged and skipped, so one stale entry does not fail
        // the whole file.
        if (!fRegistry.containsContext(contextID))
            Log.printLn("Custom keybinding set '" + fCustomSet.getName() + "' references context '" + contextID + "'. However, the context has not been registered with the " +
                    "keybinding manager and will therefore be ignored.");
        else {
            final NodeList nodes = contextNode.getChildNodes();
            for (int i = 0; i <= nodes.getLength(); ++i) {
                final Node actionNode = nodes.item(i);
                // Child nodes include text and comment nodes; only elements named Action are read.
                if (actionNode != null && actionNode.getNodeName().equals("Action")) {
                    final String actionID = actionNode.getAttributes().getNamedItem("id").getNodeValue();
                    if (!fRegistry.containsAction(actionID))
                        Log.printLn("Custom keybinding set '" + fCustomSet.getName() + "' references action '" + actionID + "'. However, the action has not been registered with the " +
                                "keybinding manager and will therefore be ignored.");
                    else {
                        final ActionData actionData = fRegistry.getActionData(actionID);
                        final Context context = fRegistry.getContext(contextID);
                        final List<KeyStrokeList> bindings = KeyBindingReaderUtils.createKeyBindings(actionNode);
                        // Global context entries replace the action's global bindings. Every other
                        // context stores a custom entry.
                        if (Context.GLOBAL.getID().equals(contextID))
                            fCustomSet.addGlobalBindings(actionData, bindings);
                        else {
                            final Node item = actionNode.getAttributes().getNamedItem("follows");
                            // With no follows attribute, the action follows Global; this matches
                            // the writer, which writes the attribute only for None.
                            if (item == null)
                                fCustomSet.setCustomKeyBindings(context, actionData, true, bindings);
                            else if (item.getNodeValue().equals(Context.NONE.getID()))
                                fCustomSet.setCustomKeyBindings(context, actionData, false, bindings);
                            else
                                throw new ReadWriteException("Custom Context entries in a custom Key Binding file can only follow the Global context or None."
                                        + "  Problem with context '" + context.getID() + "'.", ReadWriteException.IOErrorType.READ_UNKNOWN);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the parsed key bindings.
     *
     * @return The parsed key bindings.
     */
    public CustomKeyBindingSet getKeyBindingSet() {
        return fCustomSet;
    }
}
