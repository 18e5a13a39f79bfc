/*
 * Converts text into strings, boxed or primitive numbers and booleans, and writes such values into
 * fields. The XML and JSON fillers use convert, and XMLAutoFill also uses isSimple, to decide how
 * a field is filled. It also creates objects by class name.
 */
package com.garlavo.android.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for filling beans and pages from text values.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Sets a field from its text value, converted to the field's type. Static and final fields are
     * left alone.
     *
     * @throws IllegalAccessException   when the field cannot be written.
     * @throws IllegalArgumentException when the value does not fit the field's type.
     */
    public static void setField(Object target, Field field, String value) throws IllegalAccessException {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
            // field.set unboxes the value for a primitive field; a null from convert into a
            // primitive field throws IllegalArgumentException.
            field.set(target, convert(field.getType(), value));
        }
    }

    /**
     * @return whether {@link #convert} takes the type.
     */
    public static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class;
    }

    /**
     * @return the text converted to a String, a number or a boolean type.
     * @throws IllegalArgumentException for another type, or a value that is no number.
     */
    public static Object convert(Class<?> type, String value) {
        // String is checked first, so text stays untrimmed and null passes through.
        if (type == String.class) {
            return value;
        }
        // For any other type, null returns null, which only a boxed field can take.
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (type == int.class || type == Integer.class) {
            // valueOf throws NumberFormatException, an IllegalArgumentException, for text such as
            // "12a", or "1.5" into an int.
            return Integer.valueOf(v);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(v);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf never throws: any text other than "true", in any case, gives false.
            return Boolean.valueOf(v);
        }
        throw new IllegalArgumentException("Cannot set a " + type.getName() + " from text");
    }

    /**
     * @return a new instance of the named class, or null if it cannot be made.
     */
    public static Object getObjectByClassName(String className) {
        try {
            // Needs an accessible no-argument constructor; any failure, a missing class included,
            // gives null.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
