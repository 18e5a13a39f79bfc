/*
 * Holds one VOD category: its id, name, type and sub-categories. No setters exist, so the fields
 * keep Java defaults unless filled from outside.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * A VOD category with its sub-categories.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private SubCategory[] sub_cat;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the array itself, not a copy; changes made by a caller show up here.
     */
    public SubCategory[] getSub_cat() {
        return sub_cat;
    }
}
