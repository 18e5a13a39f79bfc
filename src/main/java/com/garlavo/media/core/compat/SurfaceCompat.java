package com.garlavo.media.core.compat;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Surface behaviour switches chosen once by API level: reuse, whether a surface type must be set,
 * and the display pixel format.
 */
public class SurfaceCompat
{

    interface SurfaceCompatImpl
    {

        boolean isReusable();

        boolean isNeedSurfaceType();

        int getPixelFormat(Context context);

        /**
         * push own buffers for playing
         * <p>
         * <b>This method was deprecated in API level 11.</b>, we just do nothing if on Android 3.0 or newer
         *
         * @param holder
         *            The SurfaceHolder whose type is to be changed
         * @param type
         *            The new type: SURFACE_TYPE_NORMAL, SURFACE_TYPE_HARDWARE,
         *            or SURFACE_TYPE_PUSH_BUFFERS
         *
         * @see #SURFACE_TYPE_NORMAL
         * @see #SURFACE_TYPE_HARDWARE
         * @see #SURFACE_TYPE_PUSH_BUFFERS
         */
        void setSurfaceType(SurfaceHolder holder, int type);

    }

    /**
     * Used below HONEYCOMB, where the holder's type must be set explicitly.
     */
    static class BaseSurfaceCompatImpl implements SurfaceCompatImpl
    {

        @Override
        public boolean isReusable()
        {
            // Every implementation answers true, including this oldest one.
            return true;
        }

        @Override
        public boolean isNeedSurfaceType()
        {
            return true;
        }

        @Override
        public int getPixelFormat(Context context)
        {
            // The context must give a WindowManager for WINDOW_SERVICE; the format comes from the
            // default display.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getPixelFormat();
        }

        /**
         * push own buffers for playing
         * 
         * @param holder
         *            The SurfaceHolder whose type is to be changed
         * @param type
         *            The new type: SURFACE_TYPE_NORMAL, SURFACE_TYPE_HARDWARE,
         *            or SURFACE_TYPE_PUSH_BUFFERS
         */
        @Override
        public void setSurfaceType(SurfaceHolder holder, int type)
        {
            holder.setType(type);
        }

    }

    /**
     * From HONEYCOMB on, the type no longer needs setting, so isNeedSurfaceType is false and
     * setSurfaceType does nothing.
     */
    static class HCSurfaceCompatImpl extends BaseSurfaceCompatImpl
    {

        @Override
        public boolean isNeedSurfaceType()
        {
            return false;
        }

        /**
         * push own buffers for playing
         * <p>
         * <b>This method was deprecated in API level 11.</b>, we just do nothing in this method
         * 
         * @param holder
         *            The SurfaceHolder whose type is to be changed
         * @param type
         *            The new type: SURFACE_TYPE_NORMAL, SURFACE_TYPE_HARDWARE,
         *            or SURFACE_TYPE_PUSH_BUFFERS
         * 
         * @see #SURFACE_TYPE_NORMAL
         * @see #SURFACE_TYPE_HARDWARE
         * @see #SURFACE_TYPE_PUSH_BUFFERS
         */
        @Override
        public void setSurfaceType(SurfaceHolder holder, int type)
        {
        }

    }

    /**
     * Only restates isReusable as true; everything else comes from the HONEYCOMB implementation.
     */
    static class JB2SurfaceCompatImpl extends HCSurfaceCompatImpl
    {

        @Override
        public boolean isReusable()
        {
            return true;
        }

    }

    static SurfaceCompatImpl IMPL;

    static
    {
        final int version = android.os.Build.VERSION.SDK_INT;
        // Checked newest first so each device gets the most specific implementation.
        if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            IMPL = new JB2SurfaceCompatImpl();
        }
        else if (version >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            IMPL = new HCSurfaceCompatImpl();
        }
        else
        {
            IMPL = new BaseSurfaceCompatImpl();
        }
    }

    /**
     * Literal values so the type constants can be passed to setSurfaceType without referencing the
     * framework fields.
     */
    public static final int SURFACE_TYPE_NORMAL = 0;
    public static final int SURFACE_TYPE_HARDWARE = 1;
    public static final int SURFACE_TYPE_GPU = 2;
    public static final int SURFACE_TYPE_PUSH_BUFFERS = 3;

    /**
     * Whether the surface can be reused instead of being rebuilt.
     * @return true if the surface can be reused
     */
    public static boolean isReusable()
    {
        return IMPL.isReusable();
    }

    /**
     * judge if need to do surfaceType
     * @return true:before android 3.0, false:android 3.0+
     */
    public static boolean isNeedSurfaceType()
    {
        return IMPL.isNeedSurfaceType();
    }

    /**
     * Returns the pixel format of the default display.
     */
    public static int getPixelFormat(Context context)
    {
        return IMPL.getPixelFormat(context);
    }

    /**
     * push own buffers for playing
     * <p>
     * setType() was deprecated in Android 3.0, so we
     * implement it on just Android 2.x and before.
     *
     * @param holder
     *            The SurfaceHolder whose type is to be changed
     * @param type
     *            The new type: SURFACE_TYPE_NORMAL, SURFACE_TYPE_HARDWARE,
     *            or SURFACE_TYPE_PUSH_BUFFERS
     *
     * @see #SURFACE_TYPE_NORMAL
     * @see #SURFACE_TYPE_HARDWARE
     * @see #SURFACE_TYPE_PUSH_BUFFERS
     */
    public static void setSurfaceType(SurfaceHolder holder, int type)
    {
        // Silently ignored from HONEYCOMB on, so callers need not check the API level first.
        IMPL.setSurfaceType(holder, type);
    }

}
