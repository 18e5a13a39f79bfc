/*
 * Sends Mixpanel events for sign-in and playback, and each time first refreshes the user's
 * identity and people profile from the given account. Every public method fills a JSONObject with
 * event properties and passes it to the three-argument logEvent. That method calls
 * refreshSuperProperties and then tracks the event. The Mixpanel instance is a static field set by
 * init, so init has to run before any event is logged. A failed property put is only written to
 * the debug log, and the event is still tracked with the properties set so far.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.kylintv.bean.CustomData;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics
{

    private final static String TOKEN = "YOUR_MIXPANEL_TOKEN";

    private static final String TAG = Analytics.class.getSimpleName() + "MixPanel";

    /**
     * Set by init and shared by every call in this class.
     */
    private static MixpanelAPI mixpanel;

    private static CustomData.Account mAccount;

    public static void init(Context context)
    {
        mixpanel = MixpanelAPI.getInstance(context, TOKEN);
    }

    /**
     * Tracks an event with no properties. The null argument goes to the JSONObject overload
     * because it is the only three-argument one.
     */
    private static void logEvent(CustomData.Account account, final String event)
    {
        logEvent(account, event, null);
    }

    /**
     * Wraps a single key/value pair as the event's properties, so key "channel" with value "7"
     * sends {"channel":"7"}. A null key sends no properties at all.
     */
    private static void logEvent(CustomData.Account account, final String event, final String key, final Object value)
    {
        JSONObject properties = null;
        if (key != null)
        {
            properties = new JSONObject();
            try
            {
                properties.put(key, value);
            } catch (JSONException e)
            {
                Log.d(TAG, "log event mixpanel error:" + e.toString());
            }
        }

        logEvent(account, event, properties);
    }

    /**
     * The identity is refreshed before track, so the event is tracked under the account's user
     * name when one is signed in, or under the current distinct id otherwise.
     */
    private static void logEvent(CustomData.Account account, final String event, JSONObject properties)
    {
        refreshSuperProperties(account);
        mixpanel.track(event, properties);
    }

    /**
     * Returns the platform label stored in the people profile: "tv", "tablet" or the fallback
     * "app".
     */
    private static String getPlatform()
    {
        return "kylintv".equals("tvkylintv") ? "tv"
                : "kylintv".equals("kylintvtab") ? "tablet" :
                "app";
    }

    /**
     * Only an account with a non-null uid is treated as signed in. Any other account, or none,
     * keeps the current distinct id and sets an empty profile.
     */
    private static void refreshSuperProperties(CustomData.Account account)
    {
        if (mixpanel != null)
        {
            JSONObject properties = new JSONObject();

            if (account != null && account.getUid() != null)
            {

                String platform = getPlatform();
                try
                {
                    properties.put("platform", platform);
                    properties.put("givenName", account.getUserName());
                    properties.put("userName", account.getUserName());
                    properties.put("region", account.getRegion());
                    properties.put("hasSubscription", account.ismHasSubscription());
                } catch (Exception e)
                {
                    Log.d(TAG, "error is " + e.toString());
                }
                Log.d(TAG, "account uid is " + account.getUserName() + " and origin distinct id is " + mixpanel.getDistinctId());
                // alias links the user name to the distinct id used so far, so that events tracked
                // before sign-in belong to the same user. This runs on every event, not only at
                // sign-in.
                mixpanel.alias(account.getUserName(),mixpanel.getDistinctId());
                // identify follows alias so that later events are tracked under the user name.
                mixpanel.identify(account.getUserName());
                MixpanelAPI.People people = mixpanel.getPeople();
                people.set(properties);
            } else
            {
                Log.d(TAG, "origin distinct id is " + mixpanel.getDistinctId());
                // Identifying with the current distinct id keeps tracking under the same id that
                // is already in use.
                mixpanel.identify(mixpanel.getDistinctId());
                MixpanelAPI.People people = mixpanel.getPeople();
                people.set(properties);
            }
        }
    }

    /**
     * Logs "loginapp" with the platform type and registered-user values for any account, whether
     * signed in or not.
     */
    public static void login(CustomData.Account account,String platform_type,String registered_user)
    {
        JSONObject properties = new JSONObject();
        try
        {
            properties.put("platform_type", platform_type);
            properties.put("registered_user", registered_user);
        } catch (JSONException e)
        {
            Log.d(TAG, "Register event mixpanel error:" + e.toString());
        }
        logEvent(account, "loginapp", properties);
    }

    /**
     * Logs "loginautoapp" only when there is no account or the account has a uid. An account
     * object without a uid sends nothing.
     */
    public static void loginAuto(CustomData.Account account,String platform_type,String registered_user)
    {
        if (account == null || account.getUid() != null)
        {
            JSONObject properties = new JSONObject();
            try
            {
                properties.put("platform_type", platform_type);
                properties.put("registered_user", registered_user);
            } catch (JSONException e)
            {
                Log.d(TAG, "Register event mixpanel error:" + e.toString());
            }
            logEvent(account, "loginautoapp", properties);
        }
    }

    /**
     * Logs "start_play_video" with title, video id and episode id, and the fixed source "kylintv".
     */
    public static void startPlayVideo(CustomData.Account account,String title,String videoId,String episodes_id)
    {
        JSONObject properties = new JSONObject();
        try
        {
            properties.put("title", title);
            properties.put("video_id", videoId);
            properties.put("episodes_id", episodes_id);
            properties.put("source", "kylintv");
        } catch (JSONException e)
        {
            Log.d(TAG, "Register startPlayVideo error:" + e.toString());
        }
        logEvent(account, "start_play_video", properties);
    }

    /**
     * Logs "end_play_video" with the start fields plus duration and stopped point, which are
     * passed on as strings without checks.
     */
    public static void endPlayVideo(CustomData.Account account,String title,String videoId,String episodes_id,String duration,String stopped_point)
    {
        JSONObject properties = new JSONObject();
        try
        {
            properties.put("title", title);
            properties.put("video_id", videoId);
            properties.put("episodes_id", episodes_id);
            properties.put("duration",duration);
            properties.put("stopped_point", stopped_point);
            properties.put("source", "kylintv");
        } catch (JSONException e)
        {
            Log.d(TAG, "Register endPlayVideo error:" + e.toString());
        }
        logEvent(account, "end_play_video", properties);
    }

    /**
     * Channel events carry only the title and channel id, with no source field.
     */
    public static void startPlayChannel(CustomData.Account account,String title,String channelId)
    {
        JSONObject properties = new JSONObject();
        try
        {
            properties.put("title", title);
            properties.put("channel_id", channelId);
        } catch (JSONException e)
        {
            Log.d(TAG, "Register startPlayChannel error:" + e.toString());
        }
        logEvent(account, "start_play_channel", properties);
    }

    /**
     * The end event is named "play_channel_end", not "end_play_channel".
     */
    public static void endPlayChannel(CustomData.Account account,String title,String channelId)
    {
        JSONObject properties = new JSONObject();
        try
        {
            properties.put("title", title);
            properties.put("channel_id", channelId);
        } catch (JSONException e)
        {
            Log.d(TAG, "Register endPlayChannel error:" + e.toString());
        }
        logEvent(account, "play_channel_end", properties);
    }
}
