/*
 * Holds the current page number and the page count of a paged reply. Both are 0 when the reply
 * omits them.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * Which page of a paged reply this is, of how many.
 */
public class Paging implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNumber;
    private int pages;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPages() {
        return pages;
    }
}
