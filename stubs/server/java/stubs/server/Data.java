/*
 * Stand-in server (not the real service): helpers that read the data files in stubs/server/data
 * (XML, properties) and write the answers (XML text, JSON).
 */
package stubs.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

final class Data {

    private Data() {
    }

    /** The root element of an XML data file, fully built so that handler threads can read it at once. */
    static Element xml(File file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            return factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read " + file, e);
        }
    }

    /** The direct child elements of parent named tag, in document order. */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** A comma-separated attribute as a list; blank gives an empty list. */
    static List<String> list(String text) {
        return text == null || text.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(text.trim().split("\\s*,\\s*"));
    }

    /** "http://" and the Host the request was sent to, so answers point back at this server on any port. */
    static String base(StandInServer.Request request) {
        String host = request.header("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + request.exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    /** Text escaped for XML content and attributes. */
    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** JSON text of a Map, Collection, String, Number, Boolean or null. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        json(out, value);
        return out.toString();
    }

    private static void json(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                json(out, String.valueOf(entry.getKey()));
                out.append(':');
                json(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            String comma = "";
            for (Object item : (Collection<?>) value) {
                out.append(comma);
                json(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean || value == null) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
