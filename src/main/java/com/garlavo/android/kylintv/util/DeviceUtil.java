/*
 * Picks an id for this device from three sources in order: the SIM subscriber id, then the
 * telephony device id, then ANDROID_ID. It returns the first non-blank one, or null if all are
 * blank or unreadable.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garlavo.android.common.util.StringUtil;

public class DeviceUtil
{

    public static String getDeviceId(Context context)
    {
        // Any exception here, such as a SecurityException when the phone permission is missing, is
        // swallowed, so the lookup falls through to ANDROID_ID.
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            {
                String deviceId = tm.getSubscriberId();
                if (!StringUtil.isBlankSpace(deviceId))
                {
                    return deviceId;
                }
                deviceId = tm.getDeviceId();
                if (!StringUtil.isBlankSpace(deviceId))
                {
                    return deviceId;
                }
            }
        } catch (Exception e)
        {

        }
        try
        {
            String androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!StringUtil.isBlankSpace(androidID))
            {
                return androidID;
            }
        } catch (Exception e)
        {
        }
        // Reached only when all three sources failed or were blank.
        return null;
    }
}
