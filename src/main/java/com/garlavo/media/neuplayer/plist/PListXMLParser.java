/*
 * Parses an XML string with whatever SAX handler was set beforehand, so setHandler must be called
 * before parse. The handler gathers the results as the parse runs, and the caller reads them back
 * from the same handler afterwards.
 */
package com.garlavo.media.neuplayer.plist;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a SAX handler, such as PListXMLHandler, over an XML document.
 */
public class PListXMLParser {

    private DefaultHandler handler;

    public void setHandler(DefaultHandler handler) {
        this.handler = handler;
    }

    public DefaultHandler getHandler() {
        return handler;
    }

    /**
     * Each call builds a new factory and parser, so no parser state is kept between documents;
     * parse and configuration errors pass straight to the caller.
     */
    public void parse(String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    }
}
