/*
 * Annotation type whose body holds two distinct single-bit constants, Audio 1 and SubTitle 2.
 */
package com.garlavo.media.tv.data;

public @interface VideoAttribute {
    public static final int Audio = 0X00000001;
    public static final int SubTitle = 0X00000002;
}
