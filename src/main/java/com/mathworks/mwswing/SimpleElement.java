package com.mathworks.mwswing;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A read-only XML element: its tag, attributes, parent and child elements (text is not offered).
 * Made from a DOM element, whose whole subtree is read at once; it can be turned back into one.
 */
public class SimpleElement
{
    private final Element fElement;
    private final SimpleElement fParent;
    private final List<SimpleElement> fChildren = new ArrayList<SimpleElement>();

    public SimpleElement(Element element)
    {
        this(element, null);
    }

    private SimpleElement(Element element, SimpleElement parent)
    {
        fElement = element;
        fParent = parent;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                fChildren.add(new SimpleElement((Element) node, this));
            }
        }
    }

    public String getTagName()
    {
        return fElement.getTagName();
    }

    /** The same as {@link #getTagName}. */
    public String getNodeName()
    {
        return fElement.getTagName();
    }

    public boolean hasAttribute(String name)
    {
        return fElement.hasAttribute(name);
    }

    /**
     * @return the attribute's value, or <code>null</code> if the element has no such attribute
     */
    public String getAttribute(String name)
    {
        return fElement.hasAttribute(name) ? fElement.getAttribute(name) : null;
    }

    /**
     * @return the element that contains this one, or <code>null</code> for the root
     */
    public SimpleElement getParentNode()
    {
        return fParent;
    }

    /**
     * @return the child elements, in document order
     */
    public SimpleNodeList getChildElements()
    {
        return new SimpleNodeList(fChildren);
    }

    /** The same as {@link #getChildElements}: the child nodes offered are elements only. */
    public SimpleNodeList getChildNodes()
    {
        return getChildElements();
    }

    /**
     * @return the elements below this one (at any depth) with the tag name, in document order
     */
    public SimpleNodeList getChildrenByTagName(String tagName)
    {
        List<SimpleElement> found = new ArrayList<SimpleElement>();
        collect(tagName, found);
        return new SimpleNodeList(found);
    }

    private void collect(String tagName, List<SimpleElement> found)
    {
        for (SimpleElement child : fChildren) {
            if (child.getTagName().equals(tagName)) {
                found.add(child);
            }
            child.collect(tagName, found);
        }
    }

    /**
     * @return a deep copy of the element (with its text) that belongs to the document
     */
    public Node convert(Document document)
    {
        return document.importNode(fElement, true);
    }
}
