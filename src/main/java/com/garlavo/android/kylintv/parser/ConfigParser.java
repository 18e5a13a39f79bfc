/*
 * Downloads an XML configuration document from a URL and turns it into a Config object. parse
 * first asks getOlistUrl whether the given device id is listed under an olist element; if a URL
 * comes back, the whole download-and-parse step is repeated against that URL with a null device
 * id. Otherwise XMLAutoFill copies the root element's values into a new Config, and
 * parseTenantInfo builds the region map, each entry made by parseRegion from one region element,
 * with display names picked by the key argument. parse declares connection, parser and not-found
 * exceptions and catches none of them.
 */
package com.garlavo.android.kylintv.parser;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.util.DOMUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.common.util.XMLAutoFill;
import com.garlavo.android.kylintv.bean.Config;
import com.garlavo.android.kylintv.bean.CustomData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigParser {
    /**
     * The response text is turned into bytes before DOM parsing; the document element is the start
     * point for both the redirect lookup and the field filling.
     */
    public static Config parse(String url, String key, String did) throws ConnectionException, ParserException, NotFoundException {
        Element root = DOMUtil.parse(new ByteArrayInputStream(HttpDataService.getRemoteData(url).getBytes())).getDocumentElement();
        String olistUrl = getOlistUrl(root, did);
        Config config;
        // A redirect replaces this document entirely: nothing from the first response is kept, and
        // the result is whatever the nested call builds from the olist URL.
        if (olistUrl != null) {
            // The nested call gets null as did but the same key, so region names at the target are
            // chosen by the same tag name.
            config = parse(olistUrl, key, null);
        } else {
            config = new Config();
            XMLAutoFill.fill(config, root);
            // setTenantInfo can receive null, because parseTenantInfo returns null rather than an
            // empty map when no region qualifies.
            config.setTenantInfo(parseTenantInfo(root, key));
        }
        return config;
    }

    /**
     * Returns the redirect URL for a device id, or null. Only the first olist element in the
     * document, found at any depth, is read. Its did descendants are compared in order against did
     * by exact, case-sensitive match on each element's first child value. On the first match the
     * did's own url attribute is used, falling back to the olist url attribute, then null if both
     * are blank. Example: did "A1" matching a did element with no url, inside an olist with url U,
     * yields U.
     */
    public static String getOlistUrl(Element root, String did) {
        String result = null;
        // With a blank device id no lookup happens and null is returned.
        if (!StringUtil.isBlankSpace(did)) {
            NodeList olistList = root.getElementsByTagName("olist");
            if (olistList != null && olistList.getLength() != 0) {
                Node olistNode = olistList.item(0);
                if (olistNode instanceof Element) {
                    Element olist = (Element) olistNode;
                    NodeList didList = olist.getElementsByTagName("did");
                    if (didList != null) {
                        int size = didList.getLength();
                        for (int i = 0; i < size; i++) {
                            Node didNode = didList.item(i);
                            if (didNode instanceof Element) {
                                // Only the first child node's value is compared, with no trimming,
                                // so whitespace around the id text prevents a match.
                                Node text = didNode.getFirstChild();
                                if (text != null) {
                                    String id = text.getNodeValue();
                                    if (did.equals(id)) {
                                        Element didElement = (Element) didNode;
                                        // getAttribute gives an empty string for a missing
                                        // attribute, which the blank check treats the same as an
                                        // empty value.
                                        result = didElement.getAttribute("url");
                                        if (StringUtil.isBlankSpace(result)) {
                                            result = olist.getAttribute("url");
                                            if (StringUtil.isBlankSpace(result)) {
                                                result = null;
                                            }
                                        }
                                        // Returning here means later did elements with the same id
                                        // are never examined.
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects each region element under the first tenantInfo element into a map keyed by
     * upper-case region code. Regions that parseRegion rejects are skipped, and the map is created
     * only when the first valid region appears, so the result is null when none qualifies. The
     * LinkedHashMap keeps document order; a repeated code replaces the earlier region's value but
     * keeps its original position.
     */
    private static HashMap<String, CustomData.Region> parseTenantInfo(Element root, String key) {
        HashMap<String, CustomData.Region> regionMap = null;
        NodeList tenantInfoList = root.getElementsByTagName("tenantInfo");
        if (tenantInfoList != null && tenantInfoList.getLength() != 0) {
            Node tenantInfoNode = tenantInfoList.item(0);
            if (tenantInfoNode instanceof Element) {
                Element tenantInfo = (Element) tenantInfoNode;
                NodeList regionList = tenantInfo.getElementsByTagName("region");
                if (regionList != null) {
                    int size = regionList.getLength();
                    for (int i = 0; i < size; i++) {
                        Node regionNode = regionList.item(i);
                        if (regionNode instanceof Element) {
                            CustomData.Region region = parseRegion((Element) regionNode, key);
                            if (region != null) {
                                if (regionMap == null) {
                                    regionMap = new LinkedHashMap<>();
                                }
                                regionMap.put(region.code, region);
                            }
                        }
                    }
                }
            }
        }
        return regionMap;
    }

    /**
     * Builds one region, or returns null when a required part is missing: a non-blank code
     * attribute, a non-blank tenantAbbr attribute, non-blank text in the first homepage element,
     * and at least one item element with a non-blank type. The display name is the text of the
     * first descendant element whose tag equals key, falling back to the code when that is absent
     * or blank.
     */
    private static CustomData.Region parseRegion(Element region, String key) {
        String code = region.getAttribute("code");
        if (StringUtil.isBlankSpace(code)) {
            return null;
        }
        // Upper-casing makes "us" and "US" land on the same map key in parseTenantInfo, where the
        // later one replaces the earlier.
        code = code.toUpperCase();
        String name = null;
        NodeList nameList = region.getElementsByTagName(key);
        if (nameList != null && nameList.getLength() > 0) {
            Node nameNode = nameList.item(0);
            if (nameNode != null) {
                nameNode = nameNode.getFirstChild();
                if (nameNode != null) {
                    name = nameNode.getNodeValue();
                }
            }
        }
        if (StringUtil.isBlankSpace(name)) {
            name = code;
        }
        String analyticTenant = region.getAttribute("tenantAbbr");
        if (StringUtil.isBlankSpace(analyticTenant)) {
            return null;
        }
        NodeList homepageList = region.getElementsByTagName("homepage");
        if (homepageList == null || homepageList.getLength() == 0) {
            return null;
        }
        Node homepageNode = homepageList.item(0);
        if (homepageNode == null) {
            return null;
        }
        homepageNode = homepageNode.getFirstChild();
        if (homepageNode == null) {
            return null;
        }
        String homepage = homepageNode.getNodeValue();
        if (StringUtil.isBlankSpace(homepage)) {
            return null;
        }
        // Item elements are found at any depth under the region, not only as direct children.
        NodeList leagueList = region.getElementsByTagName("item");
        if (leagueList == null) {
            return null;
        }
        int size = leagueList.getLength();
        if (size == 0) {
            return null;
        }
        String tempDefautlCategory = null;
        ArrayList<String> tempCategories = null;
        for (int i = 0; i < size; i++) {
            Node leagueNode = leagueList.item(i);
            if (leagueNode instanceof Element) {
                Element league = (Element) leagueNode;
                String type = league.getAttribute("type");
                String def = league.getAttribute("default");
                // Items without a type are ignored entirely, including their default flag.
                if (!StringUtil.isBlankSpace(type)) {
                    type = type.toLowerCase();
                    // The first typed item becomes the default, and each later item with
                    // default="yes" (any case) overrides it, so the last flagged item wins and the
                    // first item's own flag changes nothing. Example: types News, Sport (default
                    // yes), Film (default yes) give categories news, sport, film with default
                    // film.
                    if (tempDefautlCategory == null) {
                        tempDefautlCategory = type;
                    } else if ("yes".equalsIgnoreCase(def)) {
                        tempDefautlCategory = type;
                    }
                    if (tempCategories == null) {
                        tempCategories = new ArrayList<>();
                    }
                    // Types keep document order and duplicates are not removed.
                    tempCategories.add(type);
                }
            }
        }
        if (tempCategories == null) {
            return null;
        }
        String defautlCategory = tempDefautlCategory;
        // The list is copied in the same order into a plain array for the Region constructor.
        String[] categories = new String[tempCategories.size()];
        for (int i = 0, count = tempCategories.size(); i < count; i++) {
            categories[i] = tempCategories.get(i);
        }
        return new CustomData.Region(code, name, analyticTenant, homepage, categories, defautlCategory);
    }
}
