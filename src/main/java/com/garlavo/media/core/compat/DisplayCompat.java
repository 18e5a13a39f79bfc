/*
 * Fills a caller-supplied Point with a display's size. The static initializer picks the
 * implementation once: Display.getSize on API 13 and newer, or the getWidth/getHeight pair on
 * older platforms. getSize then delegates to that choice.
 */
package com.garlavo.media.core.compat;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class DisplayCompat
{
    interface DisplayCompatImpl
    {
        void getSize(Display display, Point outPoint);
    }

    static DisplayCompatImpl IMPL;
    static
    {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            IMPL = new HCMR2DisplayCompatImpl();
        }
        else
        {
            IMPL = new BaseDisplayCompatImpl();
        }
    }

    public static Point getSize(Display display, Point outPoint)
    {
        IMPL.getSize(display, outPoint);
        // No new Point is allocated; the object passed in is filled and returned, so the call can
        // be used inline.
        return outPoint;
    }

    static class BaseDisplayCompatImpl implements DisplayCompatImpl
    {
        @Override
        public void getSize(Display display, Point outPoint)
        {
            outPoint.x = display.getWidth();
            outPoint.y = display.getHeight();
        }
    }

    @TargetApi(13)
    static class HCMR2DisplayCompatImpl implements DisplayCompatImpl
    {
        @Override
        public void getSize(Display display, Point outPoint)
        {
            display.getSize(outPoint);
        }
    }
}
