package com.mathworks.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Writes a document, indented, to a writer that uses the given encoding, and flushes it.
     */
    public static void serializeXML(Document document, Writer writer, String encoding)
            throws TransformerException, IOException {
        // A new factory and transformer are made on each call, so no transformer is shared between
        // calls.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // This only names the encoding in the output. The writer already turns characters into
        // bytes, so the caller must pass the writer's own encoding.
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets two spaces per nesting level through the Apache XSLT property, since INDENT alone
        // leaves the amount to the transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        // Flushes so the text reaches the writer's target before returning, and leaves the writer
        // open for the caller.
        writer.flush();
    }
}
