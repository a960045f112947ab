package com.mathworks.mwswing;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of {@link SimpleElement}s.
 */
public class SimpleDOMParser
{
    /**
     * @return the root element of the document
     * @throws IOException if the text cannot be read or is not well-formed XML
     */
    public SimpleElement parse(Reader reader) throws IOException
    {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Errors are thrown, not printed.
            builder.setErrorHandler(new DefaultHandler());
            return new SimpleElement(builder.parse(new InputSource(reader)).getDocumentElement());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
