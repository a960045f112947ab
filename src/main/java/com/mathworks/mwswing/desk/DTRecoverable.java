package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A client component or group provider whose state is saved with the layout.
 */
public interface DTRecoverable {
    /**
     * Writes the state as children or attributes of the given element.
     */
    void saveState(Document document, Element element);

    void restoreState(SimpleElement element);
}
