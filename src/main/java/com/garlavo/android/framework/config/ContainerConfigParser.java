/*
 * Builds a ContainerConfig from an XML asset with a DOM parser: global params first, then every
 * page element, then every tab element, whose comma-separated page ids are resolved against the
 * pages already read. Attribute values starting with @string/ are replaced by string resources
 * found through reflection on a fixed R$string class, which must exist or the constructor throws
 * IllegalStateException. Read and parse failures yield null.
 */
package com.garlavo.android.framework.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ContainerConfigParser {

    private static final String I18N_PREFIX = "@string/";
    private static final int I18N_LENGTH = I18N_PREFIX.length();
    private final Context mContext;
    private final Class<?> mRStringClass;

    ContainerConfigParser(Context context) {
        mContext = context;
        try {
            mRStringClass = Class.forName("com.garlavo.android.tablet.kylintv.R$string");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    ContainerConfig parse(String fileName) {
        ContainerConfig rst = null;
        InputStream inputStream = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setCoalescing(true);
        builderFactory.setIgnoringComments(true);
        builderFactory.setIgnoringElementContentWhitespace(true);
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            inputStream = mContext.getAssets().open(fileName);
            Document doc = builder.parse(inputStream);
            // Runtime exceptions thrown while mapping the document, such as an unknown page id or
            // resource name, are not caught here and reach the caller.
            rst = parse(doc);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return rst;
    }

    private ContainerConfig parse(Document doc) {
        ContainerConfig config = new ContainerConfig();
        int i;
        Element root = doc.getDocumentElement();
        // getElementsByTagName searches all descendants, so the first params element anywhere
        // under the root is used; the document must have one, since item(0) is otherwise null.
        NodeList nodeList = root.getElementsByTagName("params").item(0).getChildNodes();
        HashMap<String, String> params = parseParams(nodeList);
        
        HashMap<String, Page> pages = new HashMap<String, Page>();
        nodeList = root.getElementsByTagName("page");
        for (i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element e = (Element) node;
                Page page = parsePage(e);
                pages.put(page.getId(), page);
            }
        }
        
        // Tabs are read after pages so their page ids can be resolved; they keep document order.
        ArrayList<TabItem> tabs = new ArrayList<TabItem>();
        nodeList = root.getElementsByTagName("tab");
        for (i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element e = (Element) node;
                TabItem tabItem = parseTab(e, pages);
                tabs.add(tabItem);
            }
        }
        
        config.setParams(params);
        config.setPages(pages);
        config.setTabs(tabs);
        return config;
    }

    private Page parsePage(Element element) {
        Page page = new Page();
        // getAttribute returns an empty string for an absent attribute, so a missing blank reads
        // as false and a missing id stores the page under the empty key.
        page.setId(element.getAttribute("id"));
        page.setClassName(element.getAttribute("className"));
        page.setName(i18n(element.getAttribute("name")));
        page.setBlank(Boolean.parseBoolean(element.getAttribute("blank")));
        
        // Unlike the global params, page params are only elements named param, found at any depth
        // inside the page element.
        NodeList nodeList = element.getElementsByTagName("param");
        HashMap<String, String> map = parseParams(nodeList);
        page.setMap(map);
        
        return page;
    }

    private TabItem parseTab(Element element, HashMap<String, Page> pageList) {
        // split does not trim, so "a, b" looks up " b" and throws; "a,b" gives two pages in that
        // order.
        String[] pages = element.getAttribute("page").split(",");
        
        ArrayList<Page> tabPages = new ArrayList<Page>();
        for (String page : pages) {
            Page myPage = pageList.get(page);
            if (myPage == null) {
                throw new IllegalArgumentException("Cannot fint page:" + page);
            } else {
                tabPages.add(myPage);
            }
        }
        
        TabItem tabItem = new TabItem();
        // group must be an integer; a missing attribute parses as an empty string and throws
        // NumberFormatException.
        tabItem.setGroup(Integer.parseInt(element.getAttribute("group")));
        tabItem.setText(i18n(element.getAttribute("text")));
        tabItem.setBackground(element.getAttribute("background"));
        tabItem.setSimilar(element.getAttribute("similar"));
        tabItem.setPages(tabPages);
        return tabItem;
    }

    private HashMap<String, String> parseParams(NodeList nodeList) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only elements count, so whitespace text between them is skipped; a repeated key
            // keeps its last value.
            if (node instanceof Element) {
                Element e = (Element) node;
                String key = e.getAttribute("key");
                String value = i18n(e.getAttribute("value"));
                map.put(key, value);
            }
        }
        return map;
    }

    private String i18n(String text) {
        if (text != null && text.startsWith(I18N_PREFIX)) {
            String key = text.substring(I18N_LENGTH);
            try {
                int stringId = mRStringClass.getField(key).getInt(null);
                text = mContext.getString(stringId);
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return text;
    }
}
