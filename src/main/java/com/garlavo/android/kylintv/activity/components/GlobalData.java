/*
 * Application object that sets up process-wide services at startup and holds static references
 * other screens reach through it. The framework calls attachBaseContext first, which records the
 * system language and wraps the context in the chosen locale before MultiDex is installed.
 * onCreate then copies cache settings, starts analytics, applies the language, starts pubnub once,
 * and starts crash reporting tagged with a persisted device id and a readable device name. After
 * the framework loads its configuration, onInitialized passes it to initialize, which adds HTTP
 * headers and sets up auth only the first time it runs in the process.
 */
package com.garlavo.android.kylintv.activity.components;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.garlavo.android.CacheConfig;
import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.framework.activity.BaseApplication;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.framework.providers.IAdProvider;
import com.garlavo.android.framework.providers.IAnalyticsFactoryProvider;
import com.garlavo.android.framework.providers.IAudioFactoryProvider;
import com.garlavo.android.framework.providers.IDialogProvider;
import com.garlavo.android.framework.providers.IVideoFactoryProvider;
import com.garlavo.android.framework.providers.impl.DefaultAudioFactoryProvider;
import com.garlavo.android.framework.providers.impl.DefaultVideoFactoryProvider;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.kylintv.pubnub.PNService;
import com.garlavo.android.kylintv.util.AccountHttpUtil;
import com.garlavo.android.kylintv.util.Analytics;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.util.LocalManageUtil;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.UUID;

public class GlobalData extends BaseApplication{
    private static GlobalData instance;
    /**
     * Static references assigned from other code; they stay null until set and outlive any single
     * screen.
     */
    public static TVChannelsHolder tvChannelsHolder;
    public static VideoInnerFragment videoInnerFragment;


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of startup so getMyApplication returns this object to code that runs
        // after this point.
        instance = this;
        CacheConfig.CACHE_TYPE = CONSTANT.CACHE.CACHE_TYPE;
        CacheConfig.WHITE_LIST = CONSTANT.CACHE.WHITE_LIST;
        CacheConfig.BLACK_LIST = CONSTANT.CACHE.BLACK_LIST;

        Analytics.init(this);

        LocalManageUtil.setApplicationLanguage(this);

        //pubnub Init
        if(!PNService.getInstance().isInit()) {
            // The isInit check means only the first application start in a process calls
            // initPubnub.
            Log.i("SignInActivity", "init pubnub");
            PNService mInstance = PNService.getInstance();
            mInstance.initPubnub();
        }

        // Bugly crash reporting
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        String deviceId = SettingsUtil.getCustomDeviceId(this);

        // A null id means none was saved before, so a random UUID is created and stored, and later
        // launches report the same id to crash reports.
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SettingsUtil.setCustomDeviceId(this, deviceId);
        }

        strategy.setDeviceID(deviceId);

        strategy.setDeviceModel(getDeviceName());
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);

    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it, ignoring case: maker
        // "Amazon" and model "amazon tv" give "Amazon tv", while maker "google" and model "Pixel
        // 4" give "Google Pixel 4".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input, otherwise the string with only its first character
     * upper-cased, so "xiaomi" becomes "Xiaomi" and "Sony" is returned unchanged.
     */
    private String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getMyApplication(){
        return instance;
    }
    public static final String LANGUAGE_ID_EN = "en";
    public static final String LANGUAGE_ID_ZH_TW="zh_tw";
    public static final String LANGUAGE_ID_ZH_CN = "zh_cn";

    public static VideoInnerFragment getVideoInnerFragment(){
        return videoInnerFragment;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The language is read from the unwrapped system context here, before setLocal returns the
        // context carrying the app's locale.
        LocalManageUtil.saveSystemCurrentLanguage(base);
        super.attachBaseContext(LocalManageUtil.setLocal(base));

        MultiDex.install(this);
    }

    @Override
    protected IAdProvider createAdProvider() {
        return null;
    }

    @Override
    protected IDialogProvider createDialogProvider() {
        return null;
    }

    @Override
    protected IAudioFactoryProvider createAudioFactoryProvider() {
        return new DefaultAudioFactoryProvider();
    }

    @Override
    protected IVideoFactoryProvider createVideoFactoryProvider() {
        return new DefaultVideoFactoryProvider();
    }

    @Override
    protected IAnalyticsFactoryProvider createAnalyticsFactoryProvider() {
        return null;
    }

    @Override
    protected void onInitialized(ConfigManager configManager, ICustomData customData) {
        super.onInitialized(configManager, customData);
        initialize(this, configManager);
    }

    /**
     * Guards initialize so headers are added and auth is set up only on the first call in a
     * process; later calls do nothing.
     */
    private static boolean sInitialized;
    public static void initialize(Context context, ConfigManager configManager){
        if(!sInitialized){
            // The host name feeds only the account client's Host header, while the user agent goes
            // to both the account client and the data service.
            final String userAgent=configManager.getValue("userAgent");
            final String hostName = configManager.getValue("hostName");
            AccountHttpUtil.addRequestHeader("User-Agent", userAgent);
            AccountHttpUtil.addRequestHeader("Host", hostName);
            HttpDataService.addRequestHeader("User-Agent", userAgent);

            AuthHelper.initialize(context,configManager);

            sInitialized=true;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language handling on every configuration change, using the
        // application context.
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
    }
}
