/*
 * Loads the config.xml asset in initialize, which must run before any other method, and answers
 * lookups from the parsed global params, pages and tabs. Value lookups build a map in which
 * explicit key pairs override page params, which override global params, then expand ${name}
 * references in the found value against that same map. The global params map is shared and
 * mutable, so putParam and putParams affect every later lookup.
 */
package com.garlavo.android.framework.config;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @usage 必须以资源文件的xml作为单独配置入口，允许在不同的页面不同的类
 */
public final class ConfigManager implements Serializable {

    private static final long serialVersionUID = -4675333856065462313L;
    
    private static final String CONFIG_FILE = "config.xml";

    private ContainerConfig mConfig;

    /**
     * parse yields null when the asset cannot be read or parsed, leaving every accessor below with
     * no config to read.
     */
    public void initialize(Context context) {
        mConfig = new ContainerConfigParser(context).parse(CONFIG_FILE);
    }

    /**
     * With onlyParam true the raw global value is returned with no ${} expansion; otherwise it is
     * expanded against the global params.
     */
    public String getValue(String key, boolean onlyParam) {
        return onlyParam ? getParams().get(key) : getValue(key);
    }

    public String getValue(String key) {
        return getValue(key, getParams());
    }

    /**
     * The single empty array fails the length check below, so this merges only global and page
     * params.
     */
    public String getValue(String key, String pageId) {
        return getValue(key, pageId, new String[][] { new String[0] });
    }

    public String getValue(String key, String pageId, String[]... keyArray) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.putAll(getParams());
        if (pageId != null) {
            // getPageParams returns null for an unknown page id, which leaves only the global params.
            HashMap<String, String> pageParams = getPageParams(pageId);
            if (pageParams != null) {
                paramMap.putAll(pageParams);
            }
        }
        if (keyArray != null && keyArray.length > 0) {
            for (String[] innerMap : keyArray) {
                // Only two-element arrays count as key/value pairs; anything else is skipped, and
                // later pairs override earlier ones.
                if (innerMap != null && innerMap.length == 2) {
                    paramMap.put(innerMap[0], innerMap[1]);
                }
            }
        }
        return getValue(key, paramMap);
    }

    /**
     * Each ${name} is replaced by looking name up recursively in the same map, so substituted
     * values are themselves expanded; unknown names expand to nothing, and names must not refer
     * back to themselves.
     */
    public String getValue(String key, HashMap<String, String> paramMap) {
        String value = paramMap.get(key);
        // 检查是否需要解析变量，如${param}
        if (value != null) {
            int len = value.length();
            // Values of three characters or fewer, such as "${}", are returned as is, since a
            // reference needs at least four.
            if (len > 3) {
                StringBuffer buff = new StringBuffer(len * 2);
                for (int i = 0; i < len; i++) {
                    char c0 = value.charAt(i);
                    if (c0 == '$' && i < len - 3) {
                        char c1 = value.charAt(i + 1);
                        char c2 = value.charAt(i + 2);
                        if (c1 == '{' && c2 != '}') {
                            StringBuffer varBuff = new StringBuffer(len);
                            // Starting at i + 2 reads the name from its first character; for
                            // "${a}" the loop collects 'a', meets '}' at index 3, and the outer
                            // i++ resumes after it.
                            for (i = i + 2; i < len; i++) {
                                char c = value.charAt(i);
                                if (c != '}') {
                                    if (i < len - 1) {
                                        varBuff.append(c);
                                    } else {
                                        // With no closing brace before the end, the unfinished
                                        // reference is kept literally, so "x${ab" comes back
                                        // unchanged.
                                        buff.append(c0).append(c1).append(varBuff).append(c);
                                        return buff.toString();
                                    }
                                } else {
                                    String vValue = getValue(varBuff.toString(), paramMap);
                                    if (vValue != null) {
                                        buff.append(vValue);
                                    }
                                    break;
                                }
                            }
                        } else {
                            buff.append(c0);
                        }
                    } else {
                        buff.append(c0);
                    }
                }
                value = buff.toString();
            }
        }
        return value;
    }

    public ArrayList<TabItem> getTabs() {
        return mConfig.getTabs();
    }

    public HashMap<String, String> getParams() {
        return mConfig.getParams();
    }

    public void putParams(HashMap<String, String> params) {
        mConfig.getParams().putAll(params);
    }

    public void putParam(String key, String value) {
        mConfig.getParams().put(key, value);
    }

    public Page getPage(String pageId) {
        return mConfig.getPages().get(pageId);
    }

    public String getPageClass(String PageId) {
        return getPage(PageId).getClassName();
    }

    public HashMap<String, String> getPageParams(String pageId) {
        return (getPage(pageId) != null ? getPage(pageId).getMap() : null);
    }
}
