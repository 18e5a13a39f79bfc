/*
 * Supplies a per-installation device id that stays the same across app launches. The single
 * instance is created on the first getInstance call, and its constructor loads the id from private
 * shared preferences, generating and storing a random UUID the first time.
 */
package com.garlavo.android.kylintv.pubnub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garlavo.android.framework.activity.BaseApplication;

import java.util.UUID;

public class DeviceIdConfig {

    private DeviceIdConfig() {
        init();
    }
    private static DeviceIdConfig instance;
    public static DeviceIdConfig getInstance() {
        if (instance == null) {
            instance = new DeviceIdConfig();
        }
        return instance;
    }
    public String deviceId;
    private static final String DEVICE_ID = "device_id_uuid";

    /**
     * The preferences file is named after this class's full name. A missing or empty stored value
     * triggers a new UUID, saved with apply, which writes in the background while deviceId is
     * usable at once.
     */
    private void init() {
        SharedPreferences preferences = BaseApplication.getAppContext().getSharedPreferences(getClass().getName(),Context.MODE_PRIVATE);

        deviceId = preferences.getString(DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_ID, deviceId);
            editor.apply();
        }


    }
}
