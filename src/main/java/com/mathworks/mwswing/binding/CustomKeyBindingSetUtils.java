package com.mathworks.mwswing.binding;

import com.mathworks.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A utility class for the CustomKeyBindingSet.
 */
public class CustomKeyBindingSetUtils {
    private CustomKeyBindingSetUtils() {
    }

    /**
     * Get a KeyBindingSet from a file.
     *
     * @param file     The file to read.
     * @param registry The key binding manager registry. This is used to verify if header information (e.g., action id's exist).
     * @return The key binding set.
     * @throws ReadWriteException If there are parsing problems.
     */
    public static CustomKeyBindingSet readFromFile(final File file, final KeyBindingManagerRegistry registry)
            throws ReadWriteException, FileNotFoundException {
        // The absolute path becomes the set's id and the file name becomes its display name.
        return new CustomKeyBindingSetReader(file.getName(), file.getAbsolutePath(), new FileInputStream(file), registry).getKeyBindingSet();
    }

    /**
     * Serializes the custom key binding set to the xml specified by the file.
     *
     * @param file The file to which to output the custom key bindings.
     * @param set  The custom key binding set which to serialize.
     * @throws ReadWriteException If there is a problem creating the xml.
     */
    public static void writeToFile(final File file, final CustomKeyBindingSet set)
            throws ReadWriteException {
        // All custom sets are written out in the modified default set format.
        writeModifiedDefaultToFile(file, set);
    }

    /**
     * Serializes the custom key binding set to the file as a modified default set.
     */
    public static void writeModifiedDefaultToFile(final File file, final CustomKeyBindingSet set) throws ReadWriteException {
        OutputStreamWriter outStream = null;
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.newDocument();
            final Element topElement = doc.createElement("CustomKeySet");
            assert set.getParent() != null : "CustomKeyBindingSet does not have a parent keybinding set";
            topElement.setAttribute("derivedfrom", set.getParent().getID());
            // Always written as true, whatever the set's own flag is.
            topElement.setAttribute("modifieddefault", String.valueOf(true));
            topElement.setAttribute("supportsmac", String.valueOf(set.isSupportedOnMac()));
            doc.appendChild(topElement);

            // The Global context element is written even when no action has global overrides.
            final Element contextGlobalTop = doc.createElement("Context");
            contextGlobalTop.setAttribute("id", Context.GLOBAL.getID());
            final Map<ActionData, List<KeyStrokeList>> globalMap = set.getGlobalMap();
            assert globalMap != null : "A global keybinding map should exist";
            topElement.appendChild(contextGlobalTop);
            for (final ActionData action : globalMap.keySet())
                writeActionToXML(doc, contextGlobalTop, action, globalMap.get(action), false);

            final Map<ContextID, Map<ActionDataID, CustomActionInfo>> contextMap = set.getContextMap();
            for (final ContextID context : contextMap.keySet()) {
                final Element contextTop = doc.createElement("Context");
                contextTop.setAttribute("id", context.getID());
                final Map<ActionDataID, CustomActionInfo> actionMap = contextMap.get(context);
                for (final ActionDataID actionID : actionMap.keySet()) {
                    final CustomActionInfo actionInfo = actionMap.get(actionID);
                    // follows is passed as true when the action does not follow Global, which
                    // writes follows="None". The reader takes a missing attribute to mean Global.
                    writeActionToXML(doc, contextTop, actionID, actionInfo.getLocalBindings(), !actionInfo.isFollowingGlobal());
                }
                topElement.appendChild(contextTop);
            }

            // The writer encoding and the encoding declared in the XML are both UTF-8 and must
            // match.
            outStream = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            XMLUtils.serializeXML(doc, outStream, "utf-8");
            outStream.flush();
        } catch (IOException except) {
            throw new ReadWriteException("Error writing file: '" + file + "'.", except, ReadWriteException.IOErrorType.WRITE_FILE_ERROR);

        } catch (ParserConfigurationException except) {
            throw new ReadWriteException("Error creating XML.", except, ReadWriteException.IOErrorType.SAX_WRITE_ERROR);
        } catch (Exception except) {
            throw new ReadWriteException("Error serializing XML.", except, ReadWriteException.IOErrorType.SAX_WRITE_ERROR);
        } finally {
            // outStream is null if the failure happened before it was opened.
            IOUtils.closeQuietly(outStream);
        }
    }

    /**
     * Transforms the custom keybinding set to one that does not use the parent keybinding set.
     * <p/>
     * Copies everything into a new set whose parent is the empty default set, using the
     * global/custom/follows structure.
     *
     * @param set     The keybinding set to switch.
     * @param manager The manager from which to obtain the context and actions.
     */
    public static CustomKeyBindingSet transformToSetWithEmptyParent(final CustomKeyBindingSet set, final KeyBindingManager manager) {
        // Returns the same instance when it already has the empty parent, so the result is not
        // always a new set.
        if (set.getParent() == DefaultKeyBindingSet.EMPTY)
            return set;
        // The new id is the old id plus "EmptyParent"; the modifiedDefault flag is not carried
        // over.
        final CustomKeyBindingSet newSet = new CustomKeyBindingSet(set.getID() + "EmptyParent", DefaultKeyBindingSet.EMPTY, set.getName(), set.isSupportedOnMac());

        final Collection<ActionData> actions = manager.getActions();
        for (final ActionData action : actions) {
            // Copies the resolved global bindings of every action the manager knows, so nothing
            // depends on the old parent.
            newSet.addGlobalBindings(action, set.getActionGlobalKeyBindings(action));
            final Collection<Context> contexts = manager.getContextsWithAction(action);
            for (final Context context : contexts)
                writeOutContextActionInfo(context, action, set, newSet);
        }

        return newSet;
    }

    private static void writeOutContextActionInfo(final Context context, final ActionData action, final CustomKeyBindingSet originalSet, final CustomKeyBindingSet newSet) {
        //First we have to get the resolved context - we need to know whose bindings we are looking at.
        final Context resolvedContext = originalSet.getFollowsComponentContext(context, action) ? originalSet.getFollowsContext(context, action) : context;
        assert !originalSet.getFollowsComponentContext(resolvedContext, action) :
                "It is currently assumed that a context does not follow a component context which itself is following"
                        + " a component context. This would add considerable complexity, and there is not presently a use case for it.";
        //now we get that context's bindings
        final List<KeyStrokeList> bindings = originalSet.getNonGlobalKeyBindings(resolvedContext, action);
        // The entry is stored whole, since edits of the half-built new set would start from what
        // its other contexts hold so far.
        newSet.setCustomKeyBindings(context, action, originalSet.getFollowsContext(resolvedContext, action) == Context.GLOBAL, bindings); //follows the resolved Context after getting bindings from it.
    }

    /**
     * Writes out an action. This writes the follows information only if follows is set to false.
     *
     * @param doc      The document to which to write.
     * @param rootNode The node to append the action to.
     * @param action   The action
     * @param bindings The action bindings
     * @param follows  Whether to mark the action as following no context.
     */
    private static void writeActionToXML(final Document doc, final Element rootNode, final ActionDataID action, final List<KeyStrokeList> bindings, final boolean follows) {
        final Element actionTop = doc.createElement("Action");
        actionTop.setAttribute("id", action.getID());
        if (follows)
            actionTop.setAttribute("follows", Context.NONE.getID());
        for (final KeyStrokeList binding : bindings)
            actionTop.appendChild(createNodeForKeybinding(doc, binding));
        rootNode.appendChild(actionTop);
    }

    private static Element createNodeForKeybinding(final Document doc, final KeyStrokeList list) {
        Element result = null;
        // A single stroke becomes one Stroke element; a sequence becomes a Sequence element
        // holding one Stroke per key. get(0) needs a list with at least one stroke.
        if (!list.isMultiStroke()) {
            final KeyStroke stroke = list.getKeyStrokes().get(0);
            assert stroke != null : "KeyStroke cannot be null";
            result = doc.createElement("Stroke");
            KeyBindingReaderUtils.addKeyStrokeToElement(result, stroke);
        } else {
            result = doc.createElement("Sequence");
            for (final KeyStroke kstroke : list.getKeyStrokes()) {
                final Element key = doc.createElement("Stroke");
                KeyBindingReaderUtils.addKeyStrokeToElement(key, kstroke);
                result.appendChild(key);
            }

        }
        return result;

    }
}
