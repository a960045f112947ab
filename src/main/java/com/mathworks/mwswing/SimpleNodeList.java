package com.mathworks.mwswing;

import java.util.List;

/**
 * An ordered list of {@link SimpleElement}s.
 */
public class SimpleNodeList
{
    private final List<SimpleElement> fElements;

    SimpleNodeList(List<SimpleElement> elements)
    {
        fElements = elements;
    }

    public int getLength()
    {
        return fElements.size();
    }

    /**
     * @return the element at the index, or <code>null</code> if the index is out of range
     */
    public SimpleElement item(int index)
    {
        return (index >= 0 && index < fElements.size()) ? fElements.get(index) : null;
    }
}
