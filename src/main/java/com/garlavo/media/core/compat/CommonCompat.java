package com.garlavo.media.core.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Paint;
import android.view.View;

/**
 * Picks one platform-specific implementation once, at class load, and routes every static call
 * through it so callers never check the API level themselves.
 */
public class CommonCompat
{

    interface CommonCompatImpl
    {

        int getLayerType(View v);

        void setLayerPaint(View v, Paint paint);

        void setLayerType(View v, int layerType, Paint paint);

    }

    static CommonCompatImpl IMPL;

    static
    {
        final int version = android.os.Build.VERSION.SDK_INT;
        // Checked newest first, because each branch would also satisfy the lower checks;
        // JELLY_BEAN_MR1 and up gets the direct layer-paint setter.
        if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            IMPL = new JBMR1ViewCompatImpl();
        } else if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HCCommonCompatImpl();
        } else {
            IMPL = new BaseCommonCompatImpl();
        }
    }

    // We can't use constants from View because they don't exist on older platforms
    @SuppressLint("InlinedApi")
    public static final int LAYER_TYPE_NONE = 0;
    @SuppressLint("InlinedApi")
    public static final int LAYER_TYPE_SOFTWARE = 1;
    @SuppressLint("InlinedApi")
    public static final int LAYER_TYPE_HARDWARE = 2;

    /**
     * Returns the type of layer currently associated with this view.
     *
     * @return A value between {@link #LAYER_TYPE_NONE}, {@link #LAYER_TYPE_SOFTWARE} or
     *         {@link #LAYER_TYPE_HARDWARE}.
     *
     * @see #setLayerType(View, int, Paint)
     */
    public static int getLayerType(View v)
    {
        return IMPL.getLayerType(v);
    }

    /**
     * Indicates that the view has a static layer. Such a view is then considered as a single
     * texture when it is being hardware-accelerated, unless it is actively profided an
     * animation, a scroll offset or various other properties that may produce a dynamic
     * content.
     *
     * Please refer to the online documentation for more information about hardware layers
     * and enabling them using {@link #setLayerType(View, int, Paint)}.
     *
     * Note that hardware layers should be used sparringly. Do not use a hardware layer
     * when you are not sure of the effects of enabling the layer. In general, temporary
     * hardware layers should be used to animate alpha (see {@link View#setAlpha(float)}).
     *
     * @param v The view whose layer paint is being set.
     *
     * @param paint The paint used to compose the layer. This argument is optional
     *        and can be null. It is up to the implementation of {@link #setLayerType(View, int, Paint)}
     *        to decide whether the paint is copied or not.
     */
    public static void setLayerPaint(View v, Paint paint)
    {
        IMPL.setLayerPaint(v, paint);
    }

    /**
     * Specifies the type of layer backing this view. The layer can be
     * {@link #LAYER_TYPE_NONE}, {@link #LAYER_TYPE_SOFTWARE} or {@link #LAYER_TYPE_HARDWARE}.
     *
     * A layer is associated with an optional {@link android.graphics.Paint}
     * instance that controls how the layer is composed on screen.
     *
     * If this view is using a hardware layer and a layer paint is passed in, that
     * layer paint will be updated, but the actual save layer will not occur. Even if
     * a previous invocation had passed in a layer paint and an updated paint is not
     * passed in, the previous value of the paint will still be used as the backing
     * save layer's paint.
     *
     * <p>If this view has an associated animation, this layer paint's color filter
     * is ignored. Only its opacity will be used.</p>
     *
     * @param v The view whose layer type is being changed.
     *
     * @param layerType The type of layer to use with this view, must be one of
     *        {@link #LAYER_TYPE_NONE}, {@link #LAYER_TYPE_SOFTWARE} or
     *        {@link #LAYER_TYPE_HARDWARE}.
     * @param paint The paint used to compose the layer. This argument is optional
     *        and can be null. It is ignored when the layer type is
     *        {@link #LAYER_TYPE_NONE}.
     */
    public static void setLayerType(View v, int layerType, Paint paint)
    {
        IMPL.setLayerType(v, layerType, paint);
    }

    /**
     * Used below HONEYCOMB, where views have no layers: setters do nothing and the type always
     * reads as LAYER_TYPE_NONE.
     */
    static class BaseCommonCompatImpl implements CommonCompatImpl
    {

        @Override
        public void setLayerPaint(View v, Paint paint)
        {
        }

        @Override
        public int getLayerType(View v)
        {
            return LAYER_TYPE_NONE;
        }

        @Override
        public void setLayerType(View v, int layerType, Paint paint)
        {
        }

    }

    /**
     * Forwards straight to the View layer methods that exist from HONEYCOMB on.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    static class HCCommonCompatImpl implements CommonCompatImpl
    {

        @Override
        public int getLayerType(View v)
        {
            return v.getLayerType();
        }

        @Override
        public void setLayerPaint(View v, Paint paint)
        {
            // Before JELLY_BEAN_MR1 there is no direct paint setter, so the current layer type is
            // re-applied with the new paint, leaving the type unchanged.
            setLayerType(v, getLayerType(v), paint);
            // Invalidates so the new paint is used on the next draw rather than waiting for some
            // other redraw.
            v.invalidate();
        }

        @Override
        public void setLayerType(View v, int layerType, Paint paint)
        {
            v.setLayerType(layerType, paint);
        }

    }

    /**
     * Inherits the HONEYCOMB type methods and only replaces setLayerPaint with the platform call.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class JBMR1ViewCompatImpl extends HCCommonCompatImpl
    {

        @Override
        public void setLayerPaint(View v, Paint paint)
        {
            // Here no explicit invalidate follows, unlike the HONEYCOMB path.
            v.setLayerPaint(paint);
        }

    }

}
