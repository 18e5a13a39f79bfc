/*
 * Holds, for the whole process, the pluggable providers and the configuration that framework
 * activities and services read. Providers are created once in onCreate through the abstract
 * factory methods. The ConfigManager and custom data arrive later through initialize, either from
 * the app's own setup or from a saved Bundle after process recreation, and hasInitialized tells
 * whether that stage has been reached. backup and initialize(Bundle) pair with BaseActivityGroup's
 * onSaveInstanceState and onCreate. The static helpers cast the component's Application to this
 * class, so the running application object must extend it.
 */
package com.garlavo.android.framework.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.garlavo.android.R;
import com.garlavo.android.common.database.DBUtil;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.util.DateUtil;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.framework.K;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.framework.providers.IAdProvider;
import com.garlavo.android.framework.providers.IAnalyticsFactoryProvider;
import com.garlavo.android.framework.providers.IAudioFactoryProvider;
import com.garlavo.android.framework.providers.IDialogProvider;
import com.garlavo.android.framework.providers.IVideoFactoryProvider;

import java.io.Serializable;

public abstract class BaseApplication extends Application {
    /**
     * Marker type for app-specific data; it is Serializable so backup can store it in a Bundle.
     */
    public interface ICustomData extends Serializable {

    }

    private IAdProvider mAdProvider;
    private IDialogProvider mDialogProvider;
    private IAudioFactoryProvider mAudioFactoryProvider;
    private IVideoFactoryProvider mVideoFactoryProvider;
    private IAnalyticsFactoryProvider mAnalyticsFactoryProvider;
    private ConfigManager mConfigManager;
    private ICustomData mCustomData;

    /**
     * Assigned in onCreate; it is null before the application has been created.
     */
    private static Context context;
    /**
     * False from onCreate until initialize runs, and reset by onTerminate.
     */
    private boolean mInitialized;

    public static Context getAppContext() {
        return context;
    }

    /**
     * These helpers return plain field values, so getConfigManager and getCustomData give null
     * before initialize.
     */
    public static IAdProvider getAdProvider(Service service) {
        return ((BaseApplication)service.getApplication()).getAdProvider();
    }

    public static IDialogProvider getDialogProvider(Service service) {
        return ((BaseApplication)service.getApplication()).getDialogProvider();
    }

    public static IAudioFactoryProvider getAudioFactoryProvider(Service service) {
        return ((BaseApplication)service.getApplication()).getAudioFactoryProvider();
    }

    public static IVideoFactoryProvider getVideoFactoryProvider(Service service) {
        return ((BaseApplication)service.getApplication()).getVideoFactoryProvider();
    }

    public static IAnalyticsFactoryProvider getAnalyticsFactoryProvider(Service service) {
        return ((BaseApplication)service.getApplication()).getAnalyticsFactoryProvider();
    }

    public static ConfigManager getConfigManager(Service service) {
        return ((BaseApplication)service.getApplication()).getConfigManager();
    }

    public static ICustomData getCustomData(Service service) {
        return ((BaseApplication)service.getApplication()).getCustomData();
    }

    public static boolean hasInitialized(Service service) {
        return ((BaseApplication)service.getApplication()).hasInitialized();
    }

    public static IAdProvider getAdProvider(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getAdProvider();
    }

    public static IDialogProvider getDialogProvider(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getDialogProvider();
    }

    public static IAudioFactoryProvider getAudioFactoryProvider(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getAudioFactoryProvider();
    }

    public static IVideoFactoryProvider getVideoFactoryProvider(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getVideoFactoryProvider();
    }

    public static IAnalyticsFactoryProvider getAnalyticsFactoryProvider(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getAnalyticsFactoryProvider();
    }

    public static ConfigManager getConfigManager(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getConfigManager();
    }

    public static ICustomData getCustomData(Activity activity) {
        return ((BaseApplication)activity.getApplication()).getCustomData();
    }

    public static boolean hasInitialized(Activity activity) {
        return ((BaseApplication)activity.getApplication()).hasInitialized();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / Surrogate methods

    protected abstract IAdProvider createAdProvider();

    protected abstract IDialogProvider createDialogProvider();

    protected abstract IAudioFactoryProvider createAudioFactoryProvider();

    protected abstract IVideoFactoryProvider createVideoFactoryProvider();

    protected abstract IAnalyticsFactoryProvider createAnalyticsFactoryProvider();

    /**
     * Runs at the end of every initialize, after the fields are set. It switches logging to the
     * config's logging value and sets the date time zone from the timezone and timezone_format
     * values, so overrides should call super.
     */
    protected void onInitialized(ConfigManager configManager, ICustomData customData) {
        Log.initialize(getString(R.string.APP_NAME), ParseUtil.parseBoolean(configManager.getValue("logging")));
        DateUtil.initialize(configManager.getValue("timezone"), configManager.getValue("timezone_format"));
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / Overrides

    @Override
    public void onCreate() {
        mInitialized = false;
        super.onCreate();

        // Kept in a static field so getAppContext works in code that has no Context of its own.
        context = getApplicationContext();
        // Each factory is called exactly once per process, here, before logging and Extras are set
        // up.
        mAdProvider = createAdProvider();
        mDialogProvider = createDialogProvider();
        mAudioFactoryProvider = createAudioFactoryProvider();
        mVideoFactoryProvider = createVideoFactoryProvider();
        mAnalyticsFactoryProvider = createAnalyticsFactoryProvider();

        // Logging stays on until onInitialized applies the config's logging value.
        Log.initialize(getString(R.string.APP_NAME), true);
        // Runs before any activity exists, so it precedes the Extras.key calls in backup and
        // initialize(Bundle).
        Extras.initialize(getPackageName());

        DBUtil.initHttpDataCache(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mInitialized = false;
    }

    /**
     * The app is marked initialized before onInitialized runs, so hasInitialized is already true
     * inside the hook. A second call replaces both values and runs the hook again.
     */
    public final void initialize(ConfigManager configManager, ICustomData customData) {
        mInitialized = true;
        mConfigManager = configManager;
        mCustomData = customData;
        onInitialized(configManager, customData);
    }

    /**
     * State is restored only when a saved ConfigManager exists; custom data may be absent and then
     * becomes null. A null bundle, or one without the ConfigManager, leaves the app uninitialized,
     * and BaseActivityGroup.onCreate then schedules a restart.
     */
    final void initialize(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Serializable configManager = savedInstanceState.getSerializable(Extras.key(K.BACKUP.CONFIG_MANAGER));
            Serializable customData = savedInstanceState.getSerializable(Extras.key(K.BACKUP.CUSTOM_DATA));
            if (configManager != null) {
                initialize((ConfigManager)configManager, (ICustomData)customData);
            }
        }
    }

    /**
     * The ConfigManager entry is written even when null. Custom data is written only when present,
     * and initialize(Bundle) reads a missing entry as null.
     */
    final void backup(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(Extras.key(K.BACKUP.CONFIG_MANAGER), mConfigManager);
        if (mCustomData != null) {
            savedInstanceState.putSerializable(Extras.key(K.BACKUP.CUSTOM_DATA), mCustomData);
        }
    }

    public final IAdProvider getAdProvider() {
        return mAdProvider;
    }

    public final IDialogProvider getDialogProvider() {
        return mDialogProvider;
    }

    public final IAudioFactoryProvider getAudioFactoryProvider() {
        return mAudioFactoryProvider;
    }

    public final IVideoFactoryProvider getVideoFactoryProvider() {
        return mVideoFactoryProvider;
    }

    public final IAnalyticsFactoryProvider getAnalyticsFactoryProvider() {
        return mAnalyticsFactoryProvider;
    }

    public final ConfigManager getConfigManager() {
        return mConfigManager;
    }

    public final ICustomData getCustomData() {
        return mCustomData;
    }

    public final boolean hasInitialized() {
        return mInitialized;
    }
}
