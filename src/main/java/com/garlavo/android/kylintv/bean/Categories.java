/*
 * Holds the list of VOD categories. The list is exposed only through a getter and nothing here
 * sets it.
 */
package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IJSONObject;

import java.io.Serializable;

/**
 * The VOD categories reply.
 */
public class Categories implements Serializable, IJSONObject {

    /**
     * A fixed id keeps serialized copies readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    private Category[] categories;

    public Category[] getCategories() {
        return categories;
    }
}
