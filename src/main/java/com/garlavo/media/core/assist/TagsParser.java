/*
 * Reads text tags from views and splits them into key/value declarations for a callback.
 * getViewTag takes a view's text tag, can require a "label(...)" wrapper, and returns the
 * wrapper's contents. parse splits on ';' and '=' and reports plain values as strings and
 * bracketed '&' lists as TagsValue. A malformed part triggers onParseFailed and ends parsing. The
 * scratch lists and the TagsValue are static and reused by every call.
 */
package com.garlavo.media.core.assist;

import android.view.View;

import java.util.ArrayList;

public final class TagsParser
{
    /**
     * Start offset of the list body within a value: 1 skips "[", and 2 skips "^[".
     */
    private static final int ARRAY_START = 1;
    private static final int ARRAY_START_REVERSED = 2;
    /**
     * These static scratch objects are refilled for each array token. A callback must copy a
     * TagsValue instead of keeping it, because the next array overwrites it.
     */
    private static final TagsValue TEMP_TAGS_VALUE = new TagsValue();
    private static final ArrayList<String> TEMP_ON = new ArrayList<String>();
    private static final ArrayList<String> TEMP_OFF = new ArrayList<String>();

    public static String getViewTag(View target)
    {
        return getViewTag(target, null);
    }

    /**
     * Returns null when the tag is not a CharSequence, is blank after trimming, or fails the label
     * check.
     */
    public static String getViewTag(View target, String label)
    {
        final Object viewTag = target.getTag();
        if(viewTag instanceof CharSequence)
        {
            final String tag = viewTag.toString().trim();
            if(tag.length() != 0)
            {
                return wipeLabel(tag, label);
            }
        }

        return null;
    }

    public static void parse(final View target, final String tag, final Callback callback)
    {
        if(null == tag)
        {
            return;
        }

        final String trim = tag.trim();
        if(trim.length() == 0)
        {
            return;
        }

        String value;
        int delimPosition;

        final TagsValue tagsValue = TEMP_TAGS_VALUE;
        final ArrayList<String> listOn = TEMP_ON;
        final ArrayList<String> listOff = TEMP_OFF;

        for(String token : trim.split(";"))
        {
            token = token.trim();
            if(token.length() == 0)
            {
                continue;
            }

            // split drops trailing empty parts, so "a=" yields one part and "a=b=c" yields three;
            // both fail here.
            final String[] pair = token.split("=");
            if(pair.length != 2)
            {
                callback.onParseFailed("token", token, trim);

                break;
            }

            final String key = pair[0].trim();
            value = pair[1].trim();

            if(key.length() == 0 || value.length() == 0)
            {
                callback.onParseFailed("token", token, trim);

                break;
            }

            // Example: "visible=^[playing&^paused]" gives reverse=true, on={"playing"} and
            // off={"^paused"}; off items keep their leading '^'. A '^' not followed by '[' is
            // passed on as a plain value.
            int arrayMode = ARRAY_START;
            char arrayTag = value.charAt(0);

            if(arrayTag == '^')
            {
                arrayMode = ARRAY_START_REVERSED;
                if(value.length() > 1)
                {
                    arrayTag = value.charAt(1);
                }
            }

            if(arrayTag == '[')
            {
                delimPosition = value.length() - 1;
                if(value.charAt(delimPosition) != ']')
                {
                    callback.onParseFailed("array", value, trim);

                    break;
                }

                listOn.clear();
                listOff.clear();

                // An empty item, as in "[]" or "[a&&b]", or a bare "^" item reports a failure and
                // returns, ending the whole parse.
                for(String item : value.substring(arrayMode, delimPosition).split("&"))
                {
                    token = item.trim();
                    final int itemLength = token.length();
                    if(itemLength == 0)
                    {
                        callback.onParseFailed("array", value, trim);

                        return;
                    }

                    if(token.charAt(0) == '^')
                    {
                        if(itemLength == 1)
                        {
                            callback.onParseFailed("array", value, trim);

                            return;
                        }

                        listOff.add(token);
                    }
                    else
                    {
                        listOn.add(token);
                    }
                }

                tagsValue.reverse = arrayMode == ARRAY_START_REVERSED;
                tagsValue.on = toArray(listOn);
                tagsValue.off = toArray(listOff);

                callback.onDetected(target, key, tagsValue);
            }
            else
            {
                callback.onDetected(target, key, value);
            }
        }
    }

    /**
     * Without a label the tag is returned as is. With one, the tag must start with the label,
     * followed by optional spaces, then '(', and must end with ')'. The trimmed text inside is
     * returned, or null if it is empty or the shape differs. Example: tag "cfg (a=b)" with label
     * "cfg" has ')' at 8; the space at 3 is skipped, '(' is found at 4, and the result is "a=b".
     */
    private static String wipeLabel(String tag, String label)
    {
        if(null == label)
        {
            return tag;
        }

        final String trim = label.trim();
        final int length = trim.length();
        if(length == 0)
        {
            return tag;
        }

        final int delimPosition = tag.length() - 1;
        if(delimPosition - length < 2 || tag.charAt(delimPosition) != ')')
        {
            return null;
        }

        if(tag.startsWith(trim))
        {
            char curr;
            for(int i = length; i < delimPosition; ++i)
            {
                curr = tag.charAt(i);
                if(curr == ' ')
                {
                    continue;
                }

                if(curr == '(' && delimPosition > i)
                {
                    tag = tag.substring(i + 1, delimPosition).trim();
                    return tag.length() != 0 ? tag : null;
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Returns null instead of an empty array, so TagsValue.on or off is null when no items of that
     * kind were given.
     */
    private static String[] toArray(final ArrayList<String> list)
    {
        final int size = list.size();
        if(size == 0)
        {
            return null;
        }

        final String[] copy = new String[size];
        for(int i = 0; i < size; ++i)
        {
            copy[i] = list.get(i);
        }

        return copy;
    }

    public static interface Callback
    {
        /**
         * The placeholders follow onParseFailed's arguments in order: eType, token, tag.
         */
        static final String FAILED_FORMAT = "Failed to parse %s '%s' in tag '%s'";

        void onDetected(View target, String key, String value);
        void onDetected(View target, String key, TagsValue value);
        void onParseFailed(String eType, String token, String tag);
    }

    public static final class TagsValue
    {
        boolean reverse;
        String[] on;
        String[] off;
    }
}
