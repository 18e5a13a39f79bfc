/*
 * Turns text into a filled bean. parse fetches the text through HttpDataService, and
 * parseFromString chooses XML or JSON by the bean's marker interface. XML goes to XMLAutoFill.
 * JSON is filled here, using the field list, path and key rules that XMLAutoFill exposes and
 * recursing into nested objects for bean and array fields. All conversion and reflection failures
 * surface as ParserException.
 */
package com.garlavo.android.common.parser;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.util.DOMUtil;
import com.garlavo.android.common.util.ReflectUtil;
import com.garlavo.android.common.util.XMLAutoFill;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Fills beans from remote data: an {@link IJSONObject} from JSON, an {@link IXMLObject} from XML,
 * field by field as {@link com.garlavo.android.common.util.AutoFill} says.
 */
public final class CommonParser {

    private CommonParser() {
    }

    /**
     * Fetches the url and fills the bean from the answer.
     *
     * @return the bean.
     */
    public static <T> T parse(String url, T bean) throws ConnectionException, NotFoundException, ParserException {
        // Connection and not-found failures pass through unchanged; a null answer becomes a
        // ParserException in parseFromString.
        return parseFromString(HttpDataService.getRemoteData(url), bean);
    }

    /**
     * Fills the bean from the data.
     *
     * @return the bean.
     */
    public static <T> T parseFromString(String data, T bean) throws ParserException {
        if (data == null) {
            throw new ParserException("No data");
        }
        // XML is checked first, so a bean marked with both interfaces is read as XML.
        if (bean instanceof IXMLObject) {
            // The text is encoded as UTF-8 bytes for the DOM parser.
            XMLAutoFill.fill(bean, DOMUtil.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement());
        } else if (bean instanceof IJSONObject) {
            try {
                fill(bean, new JSONObject(data));
            } catch (JSONException e) {
                throw new ParserException(e);
            }
        } else {
            throw new ParserException("Neither a JSON nor an XML bean: " + bean);
        }
        return bean;
    }

    private static Object fill(Object bean, JSONObject root) throws ParserException, JSONException {
        for (Field field : XMLAutoFill.fillableFields(bean.getClass())) {
            JSONObject parent = root;
            for (String name : XMLAutoFill.pathOf(field)) {
                // Walks the AutoFill path; a missing or non-object member on the way makes parent
                // null, and the field is then skipped with its value unchanged.
                parent = parent == null ? null : parent.optJSONObject(name);
            }
            if (parent == null) {
                continue;
            }
            // Keys come in preference order and the first usable value wins; null, JSON null and
            // empty strings fall through to the next key.
            for (String key : XMLAutoFill.keysOf(field)) {
                Object json = parent.opt(key);
                if (json != null && json != JSONObject.NULL && !"".equals(json)) {
                    set(bean, field, json);
                    break;
                }
            }
        }
        return bean;
    }

    private static void set(Object bean, Field field, Object json) throws ParserException, JSONException {
        Class<?> type = field.getType();
        try {
            Object value;
            if (type.isArray()) {
                // A single value for an array field is wrapped, so {"tags":"a"} gives a
                // one-element array.
                JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
                value = Array.newInstance(type.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Array.set(value, i, valueOf(type.getComponentType(), array.get(i)));
                }
            } else {
                value = valueOf(type, json);
            }
            // IllegalArgumentException from here or from convert, such as "abc" for an int field,
            // becomes a ParserException.
            field.set(bean, value);
        } catch (IllegalArgumentException e) {
            throw new ParserException(e);
        } catch (IllegalAccessException e) {
            throw new ParserException(e);
        }
    }

    private static Object valueOf(Class<?> type, Object json) throws ParserException, JSONException {
        if (json instanceof JSONObject) {
            // A nested object becomes a new bean of the target type, made with its no-argument
            // constructor and filled by the same rules.
            return fill(XMLAutoFill.newBean(type), (JSONObject) json);
        }
        // Every other value, numbers and booleans included, goes through its string form, so 42
        // becomes "42" before convert.
        return ReflectUtil.convert(type, String.valueOf(json));
    }
}
