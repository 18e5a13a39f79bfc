/*
 * Loads a per-view tag configuration and caches it by resource id. load first looks for a cached
 * instance in a static map and can pin it with a strong reference; otherwise it builds a new one
 * whose constructor runs JsonParser over two asset files, and the getters simply forward to that
 * parser. The JSON reader maps each entry's "id" name to a view resource id. It flattens selected
 * attributes into "key=value" pairs joined by ';', the form TagsParser splits. XmlParser meets the
 * same Parser contract from an XML resource, using a small state machine.
 */
package com.garlavo.media.core.assist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garlavo.media.core.MediaLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class TagsConfiguration
{
    /**
     * Cache modes for load. NONE stores nothing. SOFT keeps the instance only through a soft
     * reference, which the garbage collector may clear. HARD also holds a strong reference, so the
     * entry is not cleared.
     */
    public static final int CACHE_MODE_NONE = 0;
    public static final int CACHE_MODE_SOFT = 1;
    public static final int CACHE_MODE_HARD = 2;

    /**
     * States of XmlParser: IDLE before the document starts, READY while scanning top-level
     * elements, and TAG while collecting item elements inside a tag element.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_TAG = 2;

    /**
     * Static cache keyed by resource id and shared by every caller in the process; the shown code
     * reads and writes it without locking.
     */
    private static final SparseArray<ConfigurationCache> REFERENCES = new SparseArray<ConfigurationCache>();

    /**
     * Returns the cached configuration for resId if its reference still holds one; a cleared entry
     * is removed and a fresh instance is built. Asking with HARD pins an existing entry, but
     * asking with SOFT or NONE never unpins an entry that is already pinned. resId only keys the
     * cache, since the JSON parser reads fixed asset names. The result is null only when
     * construction throws IllegalStateException.
     */
    public static TagsConfiguration load(Context context, int resId, int cacheMode)
    {
        final ConfigurationCache reference = REFERENCES.get(resId);
        if(null != reference)
        {
            final TagsConfiguration localRef = reference.getConfiguration();
            if(null != localRef)
            {
                if(CACHE_MODE_HARD == cacheMode)
                {
                    reference.setHardCache(localRef);
                }

                return localRef;
            }

            // Dropping the stale entry lets the miss path below store a new one; in NONE mode the
            // slot simply stays empty.
            REFERENCES.remove(resId);
        }

        try
        {
            final TagsConfiguration localRef = new TagsConfiguration(context);
            // Any cacheMode other than SOFT or HARD, NONE included, matches no case, so the new
            // instance is returned uncached.
            switch(cacheMode)
            {
                case CACHE_MODE_SOFT:
                case CACHE_MODE_HARD:
                    // The new entry always holds a soft reference; only HARD also fills the strong
                    // field.
                    final ConfigurationCache newRef = new ConfigurationCache(localRef);
                    if(CACHE_MODE_HARD == cacheMode)
                    {
                        newRef.setHardCache(localRef);
                    }
                    REFERENCES.put(resId, newRef);
                    break;
            }

            return localRef;
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Set once in the constructor; the public getters return its values unchanged.
     */
    private Parser mConfigParser;

    /**
     * Parses and times the JSON, logging the elapsed uptime in milliseconds. IO and JSON errors
     * are caught inside JsonParser, so the instance is still created with whatever values were
     * read before the failure.
     */
    private TagsConfiguration(Context context) throws IllegalStateException
    {
        long time = SystemClock.uptimeMillis();
        mConfigParser = new JsonParser(context);

        MediaLog.d(getClass().getSimpleName(), "parse json configuration:" + (SystemClock.uptimeMillis() - time) + "ms");
    }

    public SparseArray<String> getTags()
    {
        return mConfigParser.getTags();
    }

    public String getViewTagsLabel()
    {
        return mConfigParser.getViewTagsLabel();
    }

    public int getMiniWidthDp()
    {
        return mConfigParser.getMiniWidthDp();
    }

    /**
     * Contract shared by the JSON and XML readers: getTags maps a view resource id to a flattened
     * "key=value" string.
     */
    private interface Parser
    {
        SparseArray<String> getTags();

        String getViewTagsLabel();

        int getMiniWidthDp();
    }

    private class JsonParser implements Parser
    {
        /**
         * Only these attribute names are copied from each JSON entry, in this order; any other key
         * in an entry is ignored.
         */
        private final String[] KEYS = {"visible", "enabled", "checked", "text", "onclick"};

        /**
         * Parse errors are printed and swallowed. mTags, mViewTagsLabel and mMiniWidthDP keep what
         * was read so far, which is empty, null and 0 if the failure came first.
         */
        JsonParser(Context context)
        {
            try
            {
                parse(context);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Reads the base asset, then the app asset, which overrides it. In the base,
         * view-tags-label, miniWidthDp and tags are required: a missing one throws JSONException,
         * stops parsing, and the app file is never read. In the app file each key is optional. Its
         * tag entries replace base entries with the same view id, because SparseArray.put
         * overwrites.
         */
        private void parse(Context context) throws IOException, JSONException
        {
            Resources res = context.getResources();
            InputStream is = context.getAssets().open("controller_configuration.json");
            String jsonString = toString(is);

            JSONObject object = new JSONObject(jsonString);
            mViewTagsLabel = object.getString("view-tags-label");
            mMiniWidthDP = object.getInt("miniWidthDp");
            JSONArray tagArray = object.getJSONArray("tags");
            int size = tagArray.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++)
            {
                object = tagArray.getJSONObject(i);
                // getIdentifier returns 0 when no id resource has that name, so the id > 0 check
                // skips entries for unknown views instead of storing them under 0.
                int id = res.getIdentifier((String) object.get("id"), "id", context.getPackageName());
                if(id > 0)
                {
                    mTags.put(id, parseItemTag(sb, object, KEYS));
                }
            }

            is = context.getAssets().open("controller_configuration_app.json");
            jsonString = toString(is);

            JSONObject json = new JSONObject(jsonString);
            if (json.has("view-tags-label"))
            {
                mViewTagsLabel = json.getString("view-tags-label");
            }
            if (json.has("miniWidthDp"))
            {
                mMiniWidthDP = json.getInt("miniWidthDp");
            }
            if (json.has("tags"))
            {
                tagArray = json.getJSONArray("tags");
                size = tagArray.length();
                sb= new StringBuilder();
                for (int i = 0; i < size; i++)
                {
                    object = tagArray.getJSONObject(i);
                    int id = res.getIdentifier((String) object.get("id"), "id", context.getPackageName());
                    if (id > 0)
                    {
                        mTags.put(id, parseItemTag(sb, object, KEYS));
                    }
                }
            }
        }

        /**
         * Joins the listed keys found in the object as "key=value" pairs separated by ';'. The
         * separator is added before the empty check, so an empty value leaves a stray ';'. For
         * example, {"visible":"true","checked":"x","text":""} gives "visible=true;checked=x;", and
         * TagsParser skips the resulting empty token. The builder is reused across calls and reset
         * here, and toString hands back a new String each time.
         */
        private String parseItemTag(StringBuilder sb, JSONObject object, @NonNull String[] keys) throws JSONException
        {
            int keySize;
            sb.setLength(0);
            keySize = keys.length;
            for (int j = 0; j < keySize; j++)
            {
                String attrName = keys[j];
                if (object.has(attrName))
                {
                    if (sb.length() > 0)
                    {
                        sb.append(";");
                    }
                    String valueStr = (String) object.get(attrName);
                    if (!TextUtils.isEmpty(valueStr))
                    {
                        sb.append(attrName).append("=").append(valueStr);
                    }
                }
            }
            return sb.toString();
        }


        /**
         * Reads line by line with the platform default charset and appends '\n' after every line,
         * so non-empty input always ends with a newline. Closing the reader also closes the
         * stream.
         */
        private String toString(InputStream is) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            br.close();

            return sb.toString();
        }

        private final SparseArray<String> mTags = new SparseArray<String>();
        private String mViewTagsLabel;
        private int mMiniWidthDP;

        @Override
        public SparseArray<String> getTags()
        {
            return mTags;
        }

        @Override
        public String getViewTagsLabel()
        {
            return mViewTagsLabel;
        }

        @Override
        public int getMiniWidthDp()
        {
            return mMiniWidthDP;
        }
    }

    /**
     * Produces the same output as JsonParser from an XML resource. A tag element with an id starts
     * collecting item name/value pairs as "name=value;", and the result is stored when the tag
     * closes if it is non-empty. view-tags-label takes its value attribute. include recursively
     * parses another XML resource while sharing this state. There is no XML form for the minimum
     * width.
     */
    private class XmlParser implements Parser
    {
        private final SparseArray<String> mTags = new SparseArray<String>();

        private String mViewTagsLabel;

        /**
         * Scratch state for the tag being collected. mTempBuilder is set to null once construction
         * ends, so parsing works only inside the constructor.
         */
        private int mTempId = -1;
        private int mTempState = STATE_IDLE;
        private StringBuilder mTempBuilder = new StringBuilder();

        /**
         * The finally block releases the builder even when parse throws IllegalStateException,
         * which then propagates to the caller.
         */
        XmlParser(Context context, int id)
        {
            try
            {
                parse(context, id);
            }
            finally
            {
                mTempBuilder = null;
            }
        }

        /**
         * Walks events until END_DOCUMENT and closes the parser in every case, wrapping
         * pull-parser and IO errors in IllegalStateException. An included resource comes through
         * this path too; its START_DOCUMENT changes nothing because the state is already READY.
         */
        private void parse(Context context, int id) throws IllegalStateException
        {
            final XmlResourceParser parser = context.getResources().getXml(id);
            if(null != parser)
            {
                try
                {
                    int event = parser.getEventType();
                    while(XmlResourceParser.END_DOCUMENT != event)
                    {
                        parse(context, parser, event);
                        event = parser.next();
                    }
                }
                catch(XmlPullParserException e)
                {
                    throw new IllegalStateException(e);
                }
                catch(IOException e)
                {
                    throw new IllegalStateException(e);
                }
                finally
                {
                    parser.close();
                }
            }
        }

        private void parse(Context context, XmlResourceParser parser, int event)
        {
            // Only READY handles top-level elements and only TAG handles items. Other elements
            // inside a tag are ignored. A tag without an id leaves the state at READY, so its item
            // children are ignored as well.
            switch(event)
            {
                case XmlResourceParser.START_DOCUMENT:
                    switch(mTempState)
                    {
                        case STATE_IDLE:
                            mTempState = STATE_READY;
                            break;
                    }
                    break;

                case XmlResourceParser.START_TAG:
                    switch(mTempState)
                    {
                        case STATE_READY:
                            final String label = parser.getName();
                            if("tag".equals(label))
                            {
                                // getIdAttributeResourceValue returns the default -1 when the
                                // element has no id attribute, so such a tag never enters TAG.
                                final int id = parser.getIdAttributeResourceValue(-1);
                                if(-1 != id)
                                {
                                    mTempId = id;
                                    mTempState = STATE_TAG;
                                    mTempBuilder.setLength(0);
                                }
                            }
                            else
                            if("view-tags-label".equals(label))
                            {
                                // Uses the first attribute named value; a null or blank value
                                // keeps the previous label.
                                for(int i = 0, c = parser.getAttributeCount(); i < c; ++i)
                                {
                                    final String name = parser.getAttributeName(i);
                                    if("value".equals(name))
                                    {
                                        final String value = parser.getAttributeValue(i);
                                        if(null != value)
                                        {
                                            final String validated = value.trim();
                                            if(validated.length() != 0)
                                            {
                                                mViewTagsLabel = validated;
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                            else
                            if("include".equals(label))
                            {
                                final int id = parser.getIdAttributeResourceValue(-1);
                                if(-1 != id)
                                {
                                    parse(context, id);
                                }
                            }
                            break;

                        case STATE_TAG:
                            if("item".equals(parser.getName()))
                            {
                                parseItem(parser);
                            }
                            break;
                    }
                    break;

                case XmlResourceParser.END_TAG:
                    switch(mTempState)
                    {
                        case STATE_TAG:
                            if("tag".equals(parser.getName()))
                            {
                                final StringBuilder builder = mTempBuilder;
                                if(builder.length() > 0)
                                {
                                    // A tag with no valid items is not stored. cleanup runs either
                                    // way and returns the state to READY.
                                    mTags.put(mTempId, mTempBuilder.toString());
                                }

                                cleanup();
                            }
                            break;
                    }
                    break;
            }
        }

        /**
         * Both name and value must be non-null and non-blank after trimming, or the item is
         * dropped. For example, name=" enabled " with value="true" appends "enabled=true;".
         */
        private void parseItem(XmlResourceParser parser)
        {
            String name = null;
            String value = null;

            for(int i = 0, c = parser.getAttributeCount(); i < c; ++i)
            {
                final String attrName = parser.getAttributeName(i);
                if("name".equals(attrName))
                {
                    name = parser.getAttributeValue(i);
                }
                else
                if("value".equals(attrName))
                {
                    value = parser.getAttributeValue(i);
                }
            }

            if(null != name)
            {
                name = name.trim();
                if(name.length() != 0)
                {
                    if(null != value)
                    {
                        value = value.trim();
                        if(value.length() != 0)
                        {
                            final StringBuilder builder = mTempBuilder;
                            builder.append(name);
                            builder.append('=');
                            builder.append(value);
                            builder.append(';');
                        }
                    }
                }
            }
        }

        private void cleanup()
        {
            mTempId = -1;
            mTempState = STATE_READY;
            mTempBuilder.setLength(0);
        }

        @Override
        public SparseArray<String> getTags()
        {
            return mTags;
        }

        @Override
        public String getViewTagsLabel()
        {
            return mViewTagsLabel;
        }

        @Override
        public int getMiniWidthDp()
        {
            // The XML format carries no minimum width, so this always returns 0.
            return 0;
        }
    }

    /**
     * Soft reference with an optional strong field. getConfiguration prefers the strong field, so
     * a HARD entry never yields null. A SOFT entry yields null once the collector clears the
     * referent.
     */
    private static class ConfigurationCache extends SoftReference<TagsConfiguration>
    {
        TagsConfiguration mConfiguration;

        ConfigurationCache(TagsConfiguration configuration)
        {
            super(configuration);
        }

        TagsConfiguration getConfiguration()
        {
            return null != mConfiguration ? mConfiguration : get();
        }

        void setHardCache(TagsConfiguration configuration)
        {
            mConfiguration = configuration;
        }
    }

}
