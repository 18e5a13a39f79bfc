/*
 * Maps a DOM element onto a bean by reflection. fillableFields picks the fields, pathOf leads to
 * the parent element, keysOf orders the candidate element names, and set converts the matching
 * child elements with ReflectUtil or by recursing into a new bean. The field, path and key helpers
 * are public, so the JSON filler applies the same rules. Each step matches direct children only,
 * by exact node name.
 */
package com.garlavo.android.common.util;

import com.garlavo.android.common.exception.ParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fills a bean's fields from the child elements of an XML element, following {@link AutoFill}.
 */
public final class XMLAutoFill {

    private XMLAutoFill() {
    }

    /**
     * Fills each field from the text of the element named like it (or as its AutoFill says);
     * bean and array fields from nested and repeated elements. Fields without an element keep
     * their values.
     *
     * @return the bean.
     */
    public static Object fill(Object bean, Element root) throws ParserException {
        for (Field field : fillableFields(bean.getClass())) {
            Element parent = root;
            for (String name : pathOf(field)) {
                // Each path step takes the first direct child of that name; a missing step leaves
                // parent null and the field keeps its value.
                parent = parent == null ? null : child(parent, name);
            }
            if (parent == null) {
                continue;
            }
            for (String key : keysOf(field)) {
                List<Element> elements = children(parent, key);
                // A matching element with empty text does not end the search: set returns false
                // and the next key is tried, so an empty name in the preferred language falls back
                // to another language.
                if (!elements.isEmpty() && set(bean, field, elements)) {
                    break;
                }
            }
        }
        return bean;
    }

    private static boolean set(Object bean, Field field, List<Element> elements) throws ParserException {
        Class<?> type = field.getType();
        try {
            Object value;
            if (type.isArray()) {
                Class<?> component = type.getComponentType();
                // Each repeated element becomes one array item, in document order; an array field
                // is set even from empty elements, since only single values are checked for
                // emptiness.
                value = Array.newInstance(component, elements.size());
                for (int i = 0; i < elements.size(); i++) {
                    Array.set(value, i, valueOf(component, elements.get(i)));
                }
            } else {
                // A non-array field uses only the first matching element; later duplicates are
                // ignored.
                value = valueOf(type, elements.get(0));
                if (value == null || "".equals(value)) {
                    return false;
                }
            }
            field.set(bean, value);
            return true;
        } catch (IllegalArgumentException e) {
            throw new ParserException(e);
        } catch (IllegalAccessException e) {
            throw new ParserException(e);
        }
    }

    private static Object valueOf(Class<?> type, Element element) throws ParserException {
        if (ReflectUtil.isSimple(type)) {
            // The text is trimmed here, and again in convert for non-strings, so " 7 " gives 7,
            // and "7" for a String field.
            return ReflectUtil.convert(type, element.getTextContent().trim());
        }
        // Any non-simple type is treated as a bean and filled from the element's own children.
        return fill(newBean(type), element);
    }

    /**
     * @return a new instance of a bean class, made with its no-argument constructor.
     */
    public static Object newBean(Class<?> type) throws ParserException {
        try {
            // getDeclaredConstructor also finds private constructors, which setAccessible then
            // opens; a class without a no-argument constructor fails with a ParserException.
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    /**
     * @return the fields a parser fills: not static, not final, of the class and its superclasses.
     */
    public static List<Field> fillableFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Walks superclasses up to Object, so inherited fields follow the class's own fields.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // For an array field, its element type decides whether the field qualifies.
                Class<?> t = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()
                        && (ReflectUtil.isSimple(t) || !t.getName().startsWith("java."))) {
                    // Opened now so the fillers can write private fields later.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static String[] pathOf(Field field) {
        AutoFill autoFill = field.getAnnotation(AutoFill.class);
        return autoFill == null ? new String[0] : autoFill.path();
    }

    /**
     * @return the names a field may be read from, the best first: the multiKeys of the current
     * language and then the others, else the key, else the field's name.
     */
    public static List<String> keysOf(Field field) {
        AutoFill autoFill = field.getAnnotation(AutoFill.class);
        if (autoFill != null && autoFill.multiKeys().length > 0) {
            // Copied into an ArrayList because the list is reordered and a list from Arrays.asList
            // cannot shrink or grow.
            List<String> keys = new ArrayList<String>(Arrays.asList(autoFill.multiKeys()));
            Locale locale = Locale.getDefault();
            // Index 0 is for non-Chinese locales, 1 for zh with country CN or script Hans, and 2
            // for other Chinese. Example: zh_TW with keys [title, titleSc, titleTc] gives
            // [titleTc, title, titleSc].
            int preferred = !"zh".equals(locale.getLanguage()) ? 0
                    : ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()) ? 1 : 2);
            if (preferred < keys.size()) {
                keys.add(0, keys.remove(preferred));
            }
            return keys;
        }
        if (autoFill != null && autoFill.key().length() > 0) {
            return Arrays.asList(autoFill.key());
        }
        return Arrays.asList(field.getName());
    }

    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element nodes with an exact, case-sensitive name match count; text, comments
            // and deeper descendants are skipped.
            if (n instanceof Element && name.equals(n.getNodeName())) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
