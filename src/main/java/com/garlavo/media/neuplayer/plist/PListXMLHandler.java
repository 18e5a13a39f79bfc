/*
 * Builds the value tree while the SAX parser runs. A dict or array start opens a container on a
 * stack, and each simple element becomes a value when it ends. Each value goes into the container
 * on top of the stack or, outside all containers, becomes the root. Read getPlist only after
 * parsing has finished.
 */
package com.garlavo.media.neuplayer.plist;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds a PList from the SAX events of an XML property list: dict, array, key, string, integer;
 * other simple values (real, date, data, true, false) are kept as NSString with their text, or
 * the element name when empty.
 */
public class PListXMLHandler extends DefaultHandler {

    private final PList plist = new PList();
    /**
     * The open containers, innermost on top; empty outside any dict or array.
     */
    private final Deque<NSObject> containers = new ArrayDeque<>();
    /**
     * Text of the current element, cleared at every start and end tag.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * The last key read, used once by the next value put in a dictionary.
     */
    private String key;

    public PList getPlist() {
        return plist;
    }

    /** The plist DTD is never fetched. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing here drops whitespace between tags, so only the text of the innermost element
        // is kept.
        text.setLength(0);
        if ("dict".equals(qName) || "array".equals(qName)) {
            NSObject container = "dict".equals(qName) ? new NSDictionary() : new NSArray();
            // Added to its parent before it is pushed, so it nests in the container that encloses
            // it.
            add(container);
            containers.push(container);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("dict".equals(qName) || "array".equals(qName)) {
            containers.pop();
        } else if ("key".equals(qName)) {
            key = text.toString();
        } else if ("integer".equals(qName)) {
            NSInteger value = new NSInteger();
            value.setValue(text.toString());
            add(value);
        } else if (!"plist".equals(qName)) {
            NSString value = new NSString();
            // An empty string stays empty, but an empty element such as true or false becomes its
            // element name.
            value.setValue(text.length() == 0 && !"string".equals(qName) ? qName : text.toString());
            add(value);
        }
        text.setLength(0);
    }

    private void add(NSObject value) {
        NSObject container = containers.peek();
        if (container instanceof NSDictionary) {
            ((NSDictionary) container).getConfigMap().put(key, value);
            // Reset so each key serves only one value.
            key = null;
        } else if (container instanceof NSArray) {
            ((NSArray) container).add(value);
        } else if (plist.getRootElement() == null) {
            plist.setRootElement(value);
        }
    }
}
