package com.garlavo.android.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a bean field is read from when a parser fills it. Without it, a field is read from the
 * member or element named like the field, directly under the root.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoFill {

    /**
     * The names of the nested members or elements to walk from the root.
     */
    String[] path() default {};

    /**
     * The name of the member or element; the field's name when empty.
     */
    String key() default "";

    /**
     * Names of the same value in several languages (English, simplified Chinese, traditional
     * Chinese); the one of the current language is taken, else the first that is given.
     */
    String[] multiKeys() default {};
}
