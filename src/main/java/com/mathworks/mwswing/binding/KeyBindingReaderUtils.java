/*
 * Reads key binding definitions from XML streams and writes key strokes back into XML elements.
 * getTopElement parses a stream into its root element and always closes the stream, while the
 * package-level helpers walk child nodes for values, resource strings and key strokes.
 * createKeyBindings turns Stroke and Sequence children into KeyStrokeList entries through
 * getStrokeFromElement, and addKeyStrokeToElement writes the matching code and modifier
 * attributes. Key codes go to and from their KeyEvent VK_ names through the maps that
 * KeyStrokeUtils builds.
 */
package com.mathworks.mwswing.binding;

import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KeyBindingReaderUtils
{
    /**
     * Element and attribute names shared by the key binding readers and writers in this package;
     * the literals used further down must stay equal to them.
     */
    static final String ACTION_TAG = "Action";
    static final String CONTEXT_TAG = "Context";
    static final String KEYSET_TAG = "KeySet";
    static final String RES_BUNDLE_ATTRIBUTE = "resbundle";
    static final String FOLLOWS_ATTRIBUTE = "follows";
    static final String ID_ATTRIBUTE = "id";
    static final String UNSPECIFIED_VALUE = "Unspecified";
    static final String LABEL_RES = "Label";
    static final String CUSTOM_KEY_SET_TAG = "CustomKeySet";
    static final String DERIVED_FROM_ATTRIBUTE = "derivedfrom";
    static final String MODIFIED_DEFAULT_ATTRIBUTE = "modifieddefault";

    /**
     * Static helpers only, so no instances.
     */
    private KeyBindingReaderUtils()
    {
    }

    /**
     * Parses the whole stream and returns its root element, whose name must exactly equal tagName,
     * or throws a ReadWriteException whose type tells how it failed. The finally block closes the
     * stream on success and on every failure, so callers must not reuse it afterwards.
     */
    public static Element getTopElement(InputStream stream, String tagName) throws ReadWriteException
    {
        try {
            DocumentBuilder builder;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Keep external entities and external DTDs from being loaded.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Together these three features stop the parser from fetching external general
                // entities, parameter entities and external DTDs while it reads the stream.
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                // A parser that cannot be configured is reported as a SAX read error, the same
                // type as a malformed document.
                throw new ReadWriteException(e, ReadWriteException.IOErrorType.SAX_READ_ERROR);
            }
            Document document;
            try {
                document = builder.parse(stream);
            } catch (SAXException e) {
                throw new ReadWriteException(e, ReadWriteException.IOErrorType.SAX_READ_ERROR);
            } catch (IOException e) {
                // Stream failures are kept apart from parse failures so callers can tell a file
                // problem from bad XML.
                throw new ReadWriteException(e, ReadWriteException.IOErrorType.FILE_READ_ERROR);
            }
            Element element;
            try {
                element = document.getDocumentElement();
            } catch (Exception e) {
                throw new ReadWriteException(e, ReadWriteException.IOErrorType.READ_UNKNOWN);
            }
            if (!tagName.equals(element.getNodeName())) {
                throw new ReadWriteException("InputStream '" + stream + "' must contain a single node of type '" + tagName + "'.", ReadWriteException.IOErrorType.READ_UNKNOWN);
            }
            return element;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only logged, so it never hides the result or the exception
                // from the try block.
                Log.logException(e);
            }
        }
    }

    /**
     * Returns a two-element array for the first child named nodeName: the text of its first child,
     * then the named attribute's value, or null when attributeName is null or the attribute is
     * absent. Returns null when no child matches.
     */
    static String[] getNodeValue(Node node, String nodeName, String attributeName)
    {
        NodeList children = node.getChildNodes();
        String[] results = null;
        // A null child is skipped by the check below rather than ending the loop.
        for (int i = 0; i <= children.getLength(); i++) {
            Node child = children.item(i);
            if (child != null && child.getNodeName().equals(nodeName)) {
                results = new String[2];
                results[0] = child.getFirstChild().getNodeValue();
                if (attributeName != null) {
                    if (child.getAttributes().getNamedItem(attributeName) != null) {
                        results[1] = child.getAttributes().getNamedItem(attributeName).getNodeValue();
                    }
                }
                // Only the first matching child is read; later duplicates are ignored.
                break;
            }
        }
        return results;
    }

    static String getFromRes(ResourceBundle resBundle, String resPrefix, String section, String property) throws ReadWriteException
    {
        return KeyBindingReaderUtils.getFromRes(resBundle, resPrefix, section, property, true);
    }

    /**
     * Builds the key as prefix.section.property; for example, prefix Editor, section Save and
     * property Label give Editor.Save.Label. A missing key is swallowed and then either raised as
     * READ_RESOURCE_ERROR when complain is true or returned as null.
     */
    static String getFromRes(ResourceBundle resBundle, String resPrefix, String section, String property, boolean complain) throws ReadWriteException
    {
        assert (resBundle != null) : "This class has no resource bundle.";
        String key = resPrefix + "." + section + "." + property;
        String returnVal = null;
        try {
            returnVal = resBundle.getString(key);
        } catch (MissingResourceException e) {
        }
        if (complain && returnVal == null) {
            throw new ReadWriteException(new StringBuilder("There is no entry in the resource file for ").append(key).toString(), ReadWriteException.IOErrorType.READ_RESOURCE_ERROR);
        }
        return returnVal;
    }

    /**
     * Turns the resbundle attribute into a bundle base name; for example,
     * com/example/keys.properties becomes com.example.keys. An empty or absent attribute yields
     * null, which callers must handle.
     */
    static ResourceBundle getResourceBundle(Element keyBindingSet)
    {
        String resBundle = keyBindingSet.getAttribute("resbundle");
        if (resBundle != null && resBundle.length() != 0) {
            String resFile = resBundle.replace('/', '.');
            int propsIndex = resFile.lastIndexOf(".properties");
            assert (propsIndex != -1) : (new StringBuilder().append("Resource file '").append(resFile).append("' did not end in properties").toString());
            resFile = resFile.substring(0, propsIndex);
            return ResourceBundle.getBundle(resFile);
        }
        return null;
    }

    /**
     * A Stroke child gives a one-stroke entry, and a Sequence child gives one multi-stroke entry
     * built from its Stroke children in document order. Other children, such as whitespace text
     * nodes, are ignored, and a Sequence without any Stroke children adds nothing. When nothing is
     * found, the result is an empty list if createEmpty is true and null otherwise.
     */
    static List<KeyStrokeList> createKeyBindings(Node actionBinding, boolean createEmpty)
    {
        List<KeyStrokeList> keyBindings = new LinkedList<KeyStrokeList>();
        NodeList allKeyBindings = actionBinding.getChildNodes();
        for (int i = 0; i < allKeyBindings.getLength(); i++) {
            Node binding = allKeyBindings.item(i);
            if (binding != null) {
                if (binding.getNodeName().equals("Stroke")) {
                    keyBindings.add(new KeyStrokeList(KeyBindingReaderUtils.getStrokeFromElement(binding)));
                } else if (binding.getNodeName().equals("Sequence")) {
                    NodeList sequence = binding.getChildNodes();
                    List<KeyStroke> keyBinding = new LinkedList<KeyStroke>();
                    for (int j = 0; j < sequence.getLength(); j++) {
                        Node child = sequence.item(j);
                        if (child != null && child.getNodeName().equals("Stroke")) {
                            keyBinding.add(KeyBindingReaderUtils.getStrokeFromElement(child));
                        }
                    }
                    if (!keyBinding.isEmpty()) {
                        keyBindings.add(new KeyStrokeList(keyBinding.toArray(new KeyStroke[keyBinding.size()])));
                    }
                }
            }
        }
        if (keyBindings.isEmpty() && !createEmpty) {
            keyBindings = null;
        }
        return keyBindings;
    }

    /**
     * Callers of this overload get null, not an empty list, when the node holds no strokes.
     */
    static List<KeyStrokeList> createKeyBindings(Node actionBinding)
    {
        return createKeyBindings(actionBinding, false);
    }

    /**
     * Looks up the code attribute by its VK_ name and ORs in one mask for each modifier whose
     * value is "on", in any letter case. For example, code VK_S with ctrl and shift on gives S
     * with CTRL_MASK and SHIFT_MASK. The sysctrl attribute maps to the platform menu shortcut
     * mask, which is CTRL_MASK when headless.
     */
    private static KeyStroke getStrokeFromElement(Node strokeNode)
    {
        NamedNodeMap stroke = strokeNode.getAttributes();
        Integer code = (Integer) KeyStrokeUtils.sVK_NameToValueMap.get(stroke.getNamedItem("code").getNodeValue());
        Node temp = stroke.getNamedItem("alt");
        int modifier = 0;
        if (temp != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= InputEvent.ALT_MASK;
        }
        if ((temp = stroke.getNamedItem("altgraph")) != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= InputEvent.ALT_GRAPH_MASK;
        }
        if ((temp = stroke.getNamedItem("sysctrl")) != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK;
        }
        if ((temp = stroke.getNamedItem("ctrl")) != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= InputEvent.CTRL_MASK;
        }
        if ((temp = stroke.getNamedItem("meta")) != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= InputEvent.META_MASK;
        }
        if ((temp = stroke.getNamedItem("shift")) != null && temp.getNodeValue().equalsIgnoreCase("on")) {
            modifier |= InputEvent.SHIFT_MASK;
        }
        return KeyStroke.getKeyStroke(code.intValue(), modifier);
    }

    /**
     * Writes the reverse of getStrokeFromElement: the VK_ name goes in code, and only the
     * modifiers present are written as "on". Absent modifiers get no attribute at all.
     */
    static void addKeyStrokeToElement(Element keyStroke, KeyStroke stroke)
    {
        keyStroke.setAttribute("code", KeyStrokeUtils.sVK_ValueToNameMap.get(stroke.getKeyCode()));
        int modifier = stroke.getModifiers();
        if ((modifier & InputEvent.ALT_MASK) != 0) {
            keyStroke.setAttribute("alt", "on");
        }
        if ((modifier & InputEvent.ALT_GRAPH_MASK) != 0) {
            keyStroke.setAttribute("altgraph", "on");
        }
        // sysctrl is written only on the Mac; on other platforms the stroke's modifier bits are
        // written only through the other attributes.
        if (PlatformInfo.isMacintosh() && (modifier & KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK) != 0) {
            keyStroke.setAttribute("sysctrl", "on");
        }
        if ((modifier & InputEvent.CTRL_MASK) != 0) {
            keyStroke.setAttribute("ctrl", "on");
        }
        if ((modifier & InputEvent.META_MASK) != 0) {
            keyStroke.setAttribute("meta", "on");
        }
        if ((modifier & InputEvent.SHIFT_MASK) != 0) {
            keyStroke.setAttribute("shift", "on");
        }
    }
}
