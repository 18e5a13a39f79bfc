/*
 * Sets a MediaPlayer's data source from a path string and passes optional request headers where
 * the platform allows it. A static initializer picks one implementation by API level. From Ice
 * Cream Sandwich on, the public Context/Uri overload carries the headers. Earlier, a hidden
 * (String, Map) overload is looked up once by reflection and invoked under a class-wide lock, with
 * plain setDataSource(path) as the fallback. The static setDataSource only delegates to the chosen
 * implementation.
 */
package com.garlavo.media.core.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MediaPlayerCompat
{

    interface MediaPlayerCompatImpl
    {

        void setDataSource(MediaPlayer mp, Context context, String path, Map<String, String> headers) throws NullPointerException, IllegalArgumentException, IllegalStateException, InvocationTargetException, SecurityException, IOException;

    }

    static class BaseMediaPlayerCompatImpl implements MediaPlayerCompatImpl
    {

        /**
         * Null when the reflective lookup failed; in that case setDataSource never tries the
         * headers overload.
         */
        private final Method mSetDataSourceMethod;

        BaseMediaPlayerCompatImpl()
        {
            Method setDataSourceMethod = null;
            // Any exception from the lookup is swallowed so construction cannot fail; the method
            // reference simply stays null.
            try
            {
                // setDataSource(String path, Map<String, String> headers) is hidden and can't be accessed directly, use reflection.
                setDataSourceMethod = MediaPlayer.class.getDeclaredMethod("setDataSource", String.class, Map.class);
            }
            catch (Exception e)
            {
            }
            mSetDataSourceMethod = setDataSourceMethod;
        }

        @Override
        public void setDataSource(MediaPlayer mp, Context context, String path, Map<String, String> headers) throws NullPointerException, IllegalArgumentException, IllegalStateException, InvocationTargetException, SecurityException, IOException
        {
            // Three cases skip reflection and play the path without headers: no header map, an
            // empty map, or no reflected method.
            if (headers == null || headers.isEmpty() || mSetDataSourceMethod == null)
            {
                mp.setDataSource(path);
                return;
            }
            // Reflective calls from every player instance are serialized on the class object.
            synchronized (BaseMediaPlayerCompatImpl.class)
            {
                try
                {
                    mSetDataSourceMethod.invoke(mp, path, headers);
                }
                catch (IllegalAccessException e)
                {
                    // If access is refused, the headers are dropped and the path is set directly.
                    // An exception thrown inside the hidden method instead arrives as
                    // InvocationTargetException, which is declared and propagates.
                    mp.setDataSource(path);
                }
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static class ICSMediaPlayerCompatImpl implements MediaPlayerCompatImpl
    {

        @Override
        public void setDataSource(MediaPlayer mp, Context context, String path, Map<String, String> headers) throws NullPointerException, IllegalArgumentException, IllegalStateException, InvocationTargetException, SecurityException, IOException
        {
            // Only null skips the Uri overload here, so an empty map still goes through
            // Context/Uri, unlike the base implementation, which treats empty like null.
            if (headers != null)
            {
                // the public Context/Uri overload accepts headers
                mp.setDataSource(context, Uri.parse(path), headers);
                return;
            }
            mp.setDataSource(path);
        }

    }

    static MediaPlayerCompatImpl IMPL;

    static
    {
        final int version = android.os.Build.VERSION.SDK_INT;
        if (version >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            IMPL = new ICSMediaPlayerCompatImpl();
        }
        else
        {
            IMPL = new BaseMediaPlayerCompatImpl();
        }
    }

    /**
     * Literal copies of MediaPlayer info and error codes; as compile-time constants they are
     * inlined into callers.
     */
    @SuppressLint("InlinedApi")
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_ERROR_MALFORMED = -1007;

    @SuppressLint("InlinedApi")
    public static final int MEDIA_ERROR_IO = -1004;

    /**
     * Sets the data source from a path, sending the given headers when supported.
     *
     * @param mp MediaPlayer
     * @param context the Context to use when resolving the Uri
     * @param path the path to play
     * @param headers the headers to be sent together with the request for the data
     */
    public static void setDataSource(MediaPlayer mp, Context context, String path, Map<String, String> headers) throws NullPointerException, IllegalArgumentException, IllegalStateException, InvocationTargetException, SecurityException, IOException
    {
        IMPL.setDataSource(mp, context, path, headers);
    }

}
