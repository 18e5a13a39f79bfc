/*
 * Reads and writes the app's saved settings in one private SharedPreferences file named
 * "settings". The settings are sign-in state and token, region, language, a custom device id,
 * stored user credentials, the last channel and video, and the subscribed-only and live flags.
 * Every setter opens an editor, writes through setValue and commits at once, so each call is saved
 * on its own. Null or blank strings are removed from the file instead of stored, which is why
 * every string getter falls back to null.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.kylintv.bean.CustomData;

/**
 * 存储account的数据.
 **/
public class SettingsUtil
{
    /**
     * These are key names in the "settings" file. Renaming one makes values saved under the old
     * name unreadable.
     */
    public static final String KEY_HAS_SIGN_IN = "hasSignIn";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LANGUAGE="language";
    public static final String KEY_REGION="region";

    public static final String CUSTOM_DEVICE_ID = "custom_device_id";
    public static final String KEY_USER_USERNAME = "user_username";
    public static final String KEY_USER_PASSWORD = "user_password";

    public static final String KEY_LAST_CHANNEL_ID = "last_channel_id";
    public static final String KEY_LAST_VIDEO_URL = "last_video_url";
    public static final String KEY_IS_SUBSCRIBED_ONLY = "is_subscribed_only";
    public static final String KEY_IS_LIVE = "key_is_live";

    /**
     * Builds a fresh Account from the two saved fields, which default to not signed in and no
     * token. The setters are wrapped in startEdit and endEdit, with false passed to endEdit.
     */
    public static CustomData.Account getAccount(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        final CustomData.Account account = new CustomData.Account();
        account.startEdit();
        account.setHasSignIn(preferences.getBoolean(KEY_HAS_SIGN_IN, false));
        account.setToken(preferences.getString(KEY_TOKEN, null));
        account.endEdit(context, false);

        return account;
    }

    /**
     * A null account is saved as signed out with the token removed.
     */
    public static void setAccount(Context context, CustomData.Account account)
    {
        boolean hasSignIn = false;
        String token = null;
        if (account != null)
        {
            hasSignIn = account.hasSignIn();
            token = account.getToken();
        }

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_HAS_SIGN_IN, hasSignIn);
        setValue(editor, KEY_TOKEN, token);

        // commit writes synchronously, and its boolean result is ignored here.
        editor.commit();
    }

    public static String getRegion(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(KEY_REGION, null);
    }

    public static void setRegion(Context context,String region)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_REGION, region);

        editor.commit();
    }

    public static String getLanguage(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(KEY_LANGUAGE, null);
    }

    public static void setLanguage(Context context,String language)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_LANGUAGE, language);

        editor.commit();
    }

    public static String getCustomDeviceId(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(CUSTOM_DEVICE_ID, null);
    }

    public static void setCustomDeviceId(Context context, String newDeviceId)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, CUSTOM_DEVICE_ID, newDeviceId);

        editor.commit();
    }

    /**
     * Returns null unless both user name and password are stored and non-blank. Because setUser
     * removes blank values, a half-filled pair also reads back as null.
     */
    public static User getUser(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        final String username = preferences.getString(KEY_USER_USERNAME, null);
        final String password = preferences.getString(KEY_USER_PASSWORD, null);

        return StringUtil.hasBlankSpace(username, password) ? null : new User(username, password);
    }

    /**
     * A null user removes both entries.
     */
    public static void setUser(Context context, User user)
    {
        String username = null;
        String password = null;
        if (user != null)
        {
            username = user.username;
            password = user.password;
        }

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_USER_USERNAME, username);
        setValue(editor, KEY_USER_PASSWORD, password);

        editor.commit();
    }


    public static String getLastChannelId(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(KEY_LAST_CHANNEL_ID, null);
    }

    public static void setLastChannelId(Context context, String channelId)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_LAST_CHANNEL_ID, channelId);

        editor.commit();
    }


    public static String getLastVideoUrl(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(KEY_LAST_VIDEO_URL, null);
    }


    public static void setLastVideoUrl(Context context, String videoUrl)
    {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        setValue(editor, KEY_LAST_VIDEO_URL, videoUrl);

        editor.commit();
    }

    public static boolean isSubscribedOnly(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        // Defaults to true when nothing has been saved.
        return preferences.getBoolean(KEY_IS_SUBSCRIBED_ONLY, true);
    }

    public static void setIsSubscribedOnly(Context context, boolean isSubscribedOnly)
    {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Written directly with putBoolean, which is what the boolean setValue does.
        editor.putBoolean(KEY_IS_SUBSCRIBED_ONLY, isSubscribedOnly);

        editor.commit();
    }


    /**
     * A null or blank string removes the key. For example, setRegion(context, "  ") deletes the
     * saved region, and getRegion then returns null.
     */
    private static void setValue(SharedPreferences.Editor editor, String key, String value)
    {
        if (StringUtil.isBlankSpace(value))
        {
            editor.remove(key);
        } else
        {
            editor.putString(key, value);
        }
    }

    private static void setValue(SharedPreferences.Editor editor, String key, boolean value)
    {
        editor.putBoolean(key, value);
    }

    /**
     * Every method reopens the same file by name in MODE_PRIVATE, so all of them read and write
     * one store.
     */
    private static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }


    /**
     * Returns a boxed Boolean that is never null and defaults to false.
     */
    public static Boolean getIslive(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getBoolean(KEY_IS_LIVE,false);
    }

    public static void setIslive(Context context,boolean islive)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        setValue(editor, KEY_IS_LIVE, islive);

        editor.commit();
    }

    /**
     * Plain holder for the saved credentials. Both fields are final and set once in the
     * constructor.
     */
    public static class User
    {
        public final String username;
        public final String password;

        public User(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }
}
