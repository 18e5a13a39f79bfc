/*
 * Holds a sub-category's id and name. Unlike Category, this class has setters, so code can build
 * or rename one after it is read.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * A sub-category of a VOD category.
 */
public class SubCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
