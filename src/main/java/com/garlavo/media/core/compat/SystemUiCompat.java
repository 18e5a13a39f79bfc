/*
 * Wraps the View system UI visibility calls so they can be made on any API level. A static
 * initializer picks a forwarding implementation from Jelly Bean on and a no-op one before. The
 * forwarding implementation tolerates null views and null listeners, and adapts the platform
 * listener to the local callback interface. Flag constants are plain ints; helper methods combine
 * them into show and hide masks, four of which are precomputed as constants, and isSystemUIShown
 * reads a visibility value back.
 */
package com.garlavo.media.core.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.view.View;

public class SystemUiCompat
{

    /**
     * Receives the raw visibility bit mask, without callers referencing the platform listener
     * type.
     */
    public interface OnSystemUiVisibilityChangeListenerCompat
    {

        void onSystemUiVisibilityChange(int visibility);

    }

    interface SystemUiCompatImpl
    {

        boolean isSystemUiSupported();

        int getSystemUiVisibility(View view);

        void setFitsSystemWindows(View view, boolean fitSystemWindows);

        void setSystemUiVisibility(View view, int visibility);

        void setOnSystemUiVisibilityChangeListener(View view, OnSystemUiVisibilityChangeListenerCompat listener);

    }

    static class BaseSystemUiCompatImpl implements SystemUiCompatImpl
    {

        @Override
        public boolean isSystemUiSupported()
        {
            // Matches the no-op methods below: nothing is applied on these platforms and
            // visibility always reads as 0.
            return false;
        }

        @Override
        public int getSystemUiVisibility(View view)
        {
            return 0;
        }

        @Override
        public void setFitsSystemWindows(View view, boolean fitSystemWindows)
        {
        }

        @Override
        public void setSystemUiVisibility(View view, int visibility)
        {
            // NO-OP
        }

        @Override
        public void setOnSystemUiVisibilityChangeListener(View view, OnSystemUiVisibilityChangeListenerCompat listener)
        {
            // NO-OP
        }

    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    static class JBSystemUiCompatImpl implements SystemUiCompatImpl
    {

        @Override
        public boolean isSystemUiSupported()
        {
            return true;
        }

        @Override
        public int getSystemUiVisibility(View view)
        {
            // A null view reads as 0, the same as SYSTEM_UI_FLAG_VISIBLE, which isSystemUIShown
            // treats as shown.
            return view != null ? view.getSystemUiVisibility() : 0;
        }

        @Override
        public void setFitsSystemWindows(View view, boolean fitSystemWindows)
        {
            if (view != null)
            {
                view.setFitsSystemWindows(fitSystemWindows);
            }
        }

        @Override
        public void setSystemUiVisibility(View view, int visibility)
        {
            if (view != null)
            {
                view.setSystemUiVisibility(visibility);
            }
        }

        @Override
        public void setOnSystemUiVisibilityChangeListener(View view, final OnSystemUiVisibilityChangeListenerCompat listener)
        {
            if (view != null)
            {
                // A null listener still installs an adapter that ignores events rather than
                // clearing the view's listener.
                view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        if (listener != null)
                        {
                            listener.onSystemUiVisibilityChange(visibility);
                        }
                    }
                });
            }
        }

    }

    static SystemUiCompatImpl IMPL;

    static
    {
        final int version = android.os.Build.VERSION.SDK_INT;
        if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            IMPL = new JBSystemUiCompatImpl();
        }
        else
        {
            IMPL = new BaseSystemUiCompatImpl();
        }
    }

    /**
     * Bit values of the View SYSTEM_UI_FLAG constants, combined with | into visibility masks.
     */
    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_VISIBLE = 0;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_LOW_PROFILE = 1;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 2;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_FULLSCREEN = 4;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 256;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 512;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_IMMERSIVE = 2048;

    @SuppressLint("InlinedApi")
    public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;

    /**
     * With fullscreen false neither generator branch runs, so SYSTEM_UI_SHOW is 0 and
     * SYSTEM_UI_HIDE is 4096, IMMERSIVE_STICKY alone.
     */
    public static final int SYSTEM_UI_SHOW = generateShowFlags(false);
    public static final int SYSTEM_UI_HIDE = generateHideFlags(false);
    /**
     * With fullscreen true both branches run: show gives 1024|512 = 1536, hide gives
     * 4096|1024|4|512|2 = 5638.
     */
    public static final int SYSTEM_UI_SHOW_FULL_SCREEN = generateShowFlags(true);
    public static final int SYSTEM_UI_HIDE_FULL_SCREEN = generateHideFlags(true);

    /**
     * Whether the system UI visibility APIs are available on this platform.
     */
    public static boolean isSystemUiSupported()
    {
        return IMPL.isSystemUiSupported();
    }

    /**
     * See {@link android.view.View#getSystemUiVisibility()}
     */
    public static int getSystemUiVisibility(View view)
    {
        return IMPL.getSystemUiVisibility(view);
    }

    /**
     * See {@link android.view.View#setFitsSystemWindows(boolean)}
     */
    public static void setFitsSystemWindows(View view, boolean enabled)
    {
        IMPL.setFitsSystemWindows(view, enabled);
    }

    /**
     * See {@link android.view.View#setSystemUiVisibility(int)}
     */
    public static void setSystemUiVisibility(View view, int visibility)
    {
        IMPL.setSystemUiVisibility(view, visibility);
    }

    /**
     * See {@link android.view.View#setOnSystemUiVisibilityChangeListener(View.OnSystemUiVisibilityChangeListener)}
     */
    public static void setOnSystemUiVisibilityChangeListener(View view, OnSystemUiVisibilityChangeListenerCompat listener)
    {
        IMPL.setOnSystemUiVisibilityChangeListener(view, listener);
    }

    public static boolean isSystemUIShown(int visibility)
    {
        // Only low profile, hide navigation and fullscreen count; layout and immersive bits are
        // ignored. Example: 5638 & 7 = 6, so false; 1536 & 7 = 0, so true.
        return (visibility & (SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN)) == 0;
    }

    public static int generateShowFlags(boolean fullscreen)
    {
        // One flag drives both parameters, so the layout-hide-navigation bit is set exactly when
        // fullscreen is.
        return generateShowFlags(fullscreen, fullscreen);
    }

    /**
     * Show masks carry only layout bits, never FULLSCREEN or HIDE_NAVIGATION, so applying one lets
     * the bars return.
     */
    public static int generateShowFlags(boolean fullscreen, boolean updateLayout)
    {
        int flags = 0;
        if (fullscreen)
        {
            flags |= SystemUiCompat.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (updateLayout)
        {
            flags |= SystemUiCompat.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        return flags;
    }

    public static int generateHideFlags(boolean fullscreen)
    {
        return generateHideFlags(fullscreen, fullscreen);
    }

    public static int generateHideFlags(boolean fullscreen, boolean updateLayout)
    {
        // Every hide mask starts from IMMERSIVE_STICKY, so with both arguments false the result is
        // 4096, not 0.
        int flags = SystemUiCompat.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (fullscreen)
        {
            flags |= SystemUiCompat.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SystemUiCompat.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (updateLayout)
        {
            // Each hide bit is paired with its layout bit; updateLayout alone yields 4096|512|2 =
            // 4610.
            flags |= SystemUiCompat.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SystemUiCompat.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        return flags;
    }

}
