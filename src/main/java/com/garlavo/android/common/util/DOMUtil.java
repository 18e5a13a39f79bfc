/*
 * Wraps the platform DOM parser so that any setup, I/O or syntax failure arrives as one
 * ParserException.
 */
package com.garlavo.android.common.util;

import com.garlavo.android.common.exception.ParserException;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses XML into a DOM document.
 */
public final class DOMUtil {

    private DOMUtil() {
    }

    public static Document parse(InputStream in) throws ParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA into the neighbouring text, so an element's getTextContent
            // sees one value; comments are dropped from the tree.
            factory.setCoalescing(true);
            factory.setIgnoringComments(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }
}
