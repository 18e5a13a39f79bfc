/*
 * Serializable holder of one page entry. Public getters expose the id, class name and params,
 * while the setters are package-private, so only code in the config package fills a Page.
 */
package com.garlavo.android.framework.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A page of config.xml: its id, the activity class that shows it and its params.
 */
public class Page implements Serializable {

    /**
     * A fixed id keeps deserialization working across compatible changes to the class.
     */
    private static final long serialVersionUID = 2630950911312431527L;
    private String id;
    private String className;
    private String name;
    private boolean blank;
    /**
     * HashMap is Serializable, so the params serialize with the Page; null until setMap runs.
     */
    private HashMap<String, String> map;

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    void setId(String id) {
        this.id = id;
    }

    void setClassName(String className) {
        this.className = className;
    }

    void setName(String name) {
        this.name = name;
    }

    void setBlank(boolean blank) {
        this.blank = blank;
    }

    void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
