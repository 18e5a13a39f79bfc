/*
 * Launch screen that applies the saved language, loads remote configuration and account state,
 * then hands off to the main screen. onCreate either relaunches the activity after a locale change
 * or builds a ConfigManager, copies configured values into fields by reflection and starts
 * ConfigTask. ConfigTask fetches the app config and auth config feeds in parallel, merges them
 * into the ConfigManager and checks version, validity and system alerts, showing a dialog where
 * needed. onConfigLoaded then starts CustomTask, which resolves the region and re-checks a stored
 * sign-in before notifyInitializeCompleted initializes the application and opens TVMainActivity or
 * MainActivity once the minimum splash time has passed. Both tasks check mDestroyed before
 * touching the UI.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.util.DOMUtil;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.common.util.ReflectUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseApplication;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.kylintv.bean.Config;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.bean.account.AuthConfig;
import com.garlavo.android.kylintv.bean.auth.SignInResult;
import com.garlavo.android.kylintv.parser.ConfigParser;
import com.garlavo.android.kylintv.util.Analytics;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.util.DeviceUtil;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.tablet.kylintv.R;

import io.fabric.sdk.android.Fabric;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    public static final String LANGUAGE_ID_EN_US = GlobalData.LANGUAGE_ID_EN;
    public static final String LANGUAGE_ID_ZH_CN = GlobalData.LANGUAGE_ID_ZH_CN;
    public static final String LANGUAGE_ID_ZH_TW = GlobalData.LANGUAGE_ID_ZH_TW;

    /**
     * Minimum time in milliseconds the splash stays visible, counted from mStartTime; fillValues
     * may overwrite this default if the configuration holds a value under the field name
     * splashTime.
     */
    private long splashTime = 1000;

    /**
     * Set when the activity is destroyed; both tasks read it in onPostExecute, so results that
     * arrive after teardown show no dialog and start no activity.
     */
    private boolean mDestroyed;

    /**
     * Time the config load began, taken just before ConfigTask starts; notifyInitializeCompleted
     * subtracts the elapsed time from splashTime.
     */
    private long mStartTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // When initLanguage changed the locale, the activity restarts itself with clear-top and
        // no-animation flags instead of loading configuration; the new instance then takes the
        // else branch because the locale already matches.
        if (initLanguage()) {
            Intent intent = new Intent(this, SplashActivity.class);
            if (Integer.getInteger(Build.VERSION.SDK, 0) >= 11) {
                //noinspection InlinedApi
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            startActivity(intent);
        } else {
            initLocalConfig();
        }
    }

    /**
     * Maps the stored language id to a Locale and applies it to the base resources. Returns true
     * only when a recognized id gives a locale different from the current one; an unknown id
     * changes nothing and returns false. With no stored id, the app's default LANGUAGE_ID string
     * is saved and false is returned, so the first launch does not restart.
     */
    private boolean initLanguage() {
        boolean changed = false;
        String language = SettingsUtil.getLanguage(this);
        if (language != null) {
            Locale locale = null;
            if (language.equals(LANGUAGE_ID_EN_US)) {
                locale = Locale.ENGLISH;
            } else if (language.equals(LANGUAGE_ID_ZH_CN)) {
                locale = Locale.CHINESE;
            } else if (language.equals(LANGUAGE_ID_ZH_TW)) {
                locale = Locale.TAIWAN;
            }

            if (locale != null) {
                Resources resources = getBaseContext().getResources();
                Configuration config = resources.getConfiguration();
                if (config.locale == null || !config.locale.equals(locale)) {
                    changed = true;
                    config.locale = locale;
                    // for android 7.0 or later
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On these versions the locale list and the JVM default locale are also
                        // set, so code reading either one sees the same language as the
                        // configuration.
                        LocaleList localeList = new LocaleList(locale);
                        LocaleList.setDefault(localeList);
                        config.setLocales(localeList);
                        createConfigurationContext(config);
                        Locale.setDefault(locale);
                    }
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    // updateConfiguration pushes the changed locale into the shared Resources on
                    // every version, not only the newer ones.
                    resources.updateConfiguration(config, metrics);
                }
            }
        } else {
            SettingsUtil.setLanguage(this, getString(R.string.LANGUAGE_ID));
        }

        return changed;
    }

    /**
     * Order matters: the language param and reflected field values are set before the layout is
     * shown, and mStartTime is taken right before the background load so the minimum splash time
     * includes the network wait.
     */
    private void initLocalConfig() {
        final ConfigManager configManager = new ConfigManager();
        configManager.initialize(this);
        configManager.putParam("language", getString(R.string.LANGUAGE_ID));
        fillValues(configManager);
        initComponents();
        mStartTime = System.currentTimeMillis();
        new ConfigTask(configManager).execute();
    }

    private void initComponents() {
        mDestroyed = false;
        setContentView(R.layout.main_splash);
    }

    /**
     * Walks the class chain from the runtime class up to, but not including, Activity, and for
     * each declared field looks up a configured value under the field's name. Fields with no value
     * are left alone; an exception on any single field is swallowed and the loop moves on, so one
     * field that can't be set does not stop the rest.
     */
    private void fillValues(ConfigManager configManager) {
        HashMap<String, String> params = configManager.getParams();
        Class<?> cls = this.getClass();
        while (cls != Activity.class) {
            /* Get all the fields declared in the class */
            Field[] field = cls.getDeclaredFields();
            /* Set each field whose name has a configured value */
            for (Field f : field) {
                try {
                    f.setAccessible(true);
                    String name = f.getName();
                    String value = configManager.getValue(name, params);
                    if (value != null) ReflectUtil.setField(this, f, value);
                } catch (Exception e) {
                    continue;
                }
            }
            cls = cls.getSuperclass();
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * Loads the two remote configuration feeds off the main thread and, back on it, chooses
     * between an exit dialog, an alert that can continue, or going straight on to onConfigLoaded.
     */
    private class ConfigTask extends AsyncTask<Void, Void, ConfigTaskResult> {

        private ConfigManager mConfigManager;

        public ConfigTask(ConfigManager configManager) {
            mConfigManager = configManager;
        }

        @Override
        protected ConfigTaskResult doInBackground(Void... params) {
            ConfigTaskResult result = null;
            try {
                Config config;
                AuthConfig authConfig;

                // Two threads let both feeds download at once; get() then blocks on each in turn,
                // so the wait is about as long as the slower feed.
                ExecutorService pool = Executors.newFixedThreadPool(2);

                Future<Config> configFuture = pool.submit(new ConfigCallable());
                Future<AuthConfig> authConfigFuture = pool.submit(new AuthConfigCallable());

                config = configFuture.get();
                authConfig = authConfigFuture.get();

                // Either feed returning null, or any exception from a get(), getTenantInfo or
                // createServerConfig, leaves result null, which onPostExecute turns into the
                // offline error dialog.
                if (config != null && authConfig != null) {
                    result = new ConfigTaskResult(config.getTenantInfo(),
                            createServerConfig(config, authConfig));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ConfigTaskResult configTaskResult) {
            if (mDestroyed) return;

            if (configTaskResult != null) {
                // After this merge the keys written by createServerConfig are read back through
                // getValue below.
                mConfigManager.putParams(configTaskResult.serverConfig);

                int localCode = AuthHelper.VERSION_CODE;
                // The app's own version code is the default, so when parsing yields that default
                // the check below passes. For example, with VERSION_CODE 40 and a server value of
                // 42, 40 < 42 and the exit dialog is shown.
                int minAndroidVersionNo = ParseUtil.parseInt(mConfigManager.getValue("minAndroidVersionNo"), localCode);
                Log.i(TAG, "onPostExecute minAndroidVersionNo: " + minAndroidVersionNo);

                if (localCode < minAndroidVersionNo) {
                    String invalidTitle = mConfigManager.getValue("invalidTitle");
                    String invalidMessage = mConfigManager.getValue("invalidMessage");
                    showDialog(null, null, invalidTitle, invalidMessage, getString(R.string.ALERT_DIALOG_BUTTON_EXIT), true);
                } else {
                    final boolean isValid = ParseUtil.parseBoolean(mConfigManager.getValue("isValid"));

                    // With an upgrade available, the dialog's single Cancel button finishes the
                    // activity; otherwise showDialog runs with exit set, so both its OK button and
                    // cancelling finish.
                    if (!isValid) {
                        String invalidTitle = mConfigManager.getValue("invalidTitle");
                        String invalidMessage = mConfigManager.getValue("invalidMessage");
                        boolean isUpgradeAvailable = ParseUtil.parseBoolean(mConfigManager.getValue("upgradeAvailable"));
                        if (isUpgradeAvailable) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SplashActivity.this);
                            alertBuilder.setTitle(invalidTitle);
                            alertBuilder.setMessage(invalidMessage);
                            alertBuilder.setNegativeButton(
                                    R.string.ALERT_DIALOG_BUTTON_CANCEL,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                            alertBuilder.show();
                        } else {
                            showDialog(configTaskResult.tenantInfo, mConfigManager, invalidTitle, invalidMessage,
                                    getString(R.string.ALERT_DIALOG_BUTTON_OK), true);
                        }
                    } else {
                        // A non-empty system alert is shown with exit false, so pressing OK
                        // continues to onConfigLoaded; with no alert the launch continues at once.
                        String sysAlertMsg = mConfigManager.getValue("sysAlertMsg");
                        if (sysAlertMsg != null && !sysAlertMsg.equalsIgnoreCase("")) {
                            showDialog(configTaskResult.tenantInfo, mConfigManager, getString(R.string.ALERT_DIALOG_TITLE_ALERT), sysAlertMsg,
                                    getString(R.string.ALERT_DIALOG_BUTTON_OK), false);
                        } else {
                            onConfigLoaded(configTaskResult.tenantInfo, mConfigManager);
                        }
                    }
                }
            } else {
                showDialog(null, null, getString(R.string.ALERT_DIALOG_TITLE_ERROR), getString(R.string.APP_OFF_LINE_ERROR), getString(R.string.ALERT_DIALOG_BUTTON_EXIT), true);
            }
        }

        private class ConfigCallable implements Callable<Config> {
            @Override
            public Config call() throws Exception {
                // The feed URL comes from the local configuration; the region string from
                // resources and the device id are passed along to the parser.
                return ConfigParser.parse(mConfigManager.getValue("configFeedUrl"),
                        getString(R.string.LANGUAGE_REGION), DeviceUtil.getDeviceId(SplashActivity.this));
            }
        }

        private class AuthConfigCallable implements Callable<AuthConfig> {
            @Override
            public AuthConfig call() throws Exception {
                AuthConfig result = (AuthConfig) CommonParser.parse(mConfigManager.getValue("authConfigFeedUrl"), new AuthConfig());
                return result;
            }
        }
    }

    /**
     * Carries the tenant region map and the flattened server settings from the background thread
     * to onPostExecute.
     */
    private static class ConfigTaskResult {
        public final HashMap<String, CustomData.Region> tenantInfo;
        public final HashMap<String, String> serverConfig;

        public ConfigTaskResult(HashMap<String, CustomData.Region> tenantInfo, HashMap<String, String> serverConfig) {
            this.tenantInfo = tenantInfo;
            this.serverConfig = serverConfig;
        }
    }

    /**
     * Flattens the two parsed feeds into one string map keyed by the names that onPostExecute and
     * later code read through ConfigManager. Most keys are put even when the getter returns null,
     * so their entry then holds null; upgradeTitle and devicePath are added only when non-null.
     */
    private HashMap<String, String> createServerConfig(Config config, AuthConfig authConfig) {
        HashMap<String, String> serverConfig = new HashMap<String, String>();
        String tempValue;
        serverConfig.put("minAndroidVersionNo", config.getMinAndroidVersionNo());
        serverConfig.put("locServer", config.getLocServer());
        serverConfig.put("sceneServer", config.getSceneServer());
        serverConfig.put("packageServer", config.getPackageServer());
        serverConfig.put("isValid", config.getIsValid());
        serverConfig.put("upgradeAvailable", config.getUpgradeAvailable());
        serverConfig.put("sysAlertMsg", config.getSysAlertMsg());
        serverConfig.put("invalidTitle", config.getInvalidTitle());
        serverConfig.put("invalidMessage", config.getInvalidMessage());
        serverConfig.put("upgradeUnavailable", config.getUpgradeUnavailable());
        serverConfig.put("upgradeLink", config.getUpgradeLink());
        serverConfig.put("tosURL", config.getTosURL());
        serverConfig.put("androidFaqURL", config.getAndroidFaqURL());
        serverConfig.put("blackoutMessage", config.getBlackoutMessage());
        // This entry holds the URL that CustomTask.getDefaultRegion downloads when no saved region
        // is usable.
        serverConfig.put("getDefaultRegion", config.getGetDefaultRegion());
        serverConfig.put("quattrowirelessID", config.getQuattrowirelessID());
        serverConfig.put("quattrowirelessSiteID", config.getQuattrowirelessSiteID());
        tempValue = config.getUpgradeTitle();
        if (tempValue != null) serverConfig.put("upgradeTitle", tempValue);

        serverConfig.put("hostName", authConfig.getHostName());
        serverConfig.put("logging", authConfig.getLogging());
        serverConfig.put("productId", authConfig.getProductId());
        serverConfig.put("locAuthServer", authConfig.getLocAuthServer());
        serverConfig.put("locAuthServerSecure", authConfig.getLocAuthServerSecure());
        serverConfig.put("sessionPollInterval", authConfig.getSessionPollInterval());
        serverConfig.put("qosServer", authConfig.getQosServer());
        serverConfig.put("qosSiteID", authConfig.getQosSiteID());
        serverConfig.put("qosPeriodTime", authConfig.getQosPeriodTime());
        tempValue = authConfig.getDevicePath();
        if (tempValue != null) serverConfig.put("devicePath", tempValue);

        return serverConfig;
    }

    /**
     * Shows a dialog with one button. With exit true, both the button and cancelling finish the
     * activity and the tenant map and ConfigManager go unused; with exit false the button
     * continues to onConfigLoaded with them.
     */
    private void showDialog(final HashMap<String, CustomData.Region> tenantInfo,
                            final ConfigManager configManager, String title, String text, String button, final boolean exit) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(text);

        if (exit) {
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        alertBuilder.setNegativeButton(button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (exit) {
                            finish();
                        } else {
                            onConfigLoaded(tenantInfo, configManager);
                        }
                    }
                });
        alertBuilder.show();
    }

    /**
     * Hands the ConfigManager and resolved custom data to the application, then schedules the
     * hand-off so the splash stays up for at least splashTime measured from mStartTime.
     */
    private void notifyInitializeCompleted(final ConfigManager configManager, BaseApplication.ICustomData customData) {
        ((BaseApplication) getApplication()).initialize(configManager, customData);
        // keep the splash screen up for at least splashTime
        long restTime = splashTime - (System.currentTimeMillis() - mStartTime);
        // Created on the main thread, since this runs from CustomTask.onPostExecute, so the launch
        // runnable runs there as well.
        Handler handler = new Handler();
        Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                // A platform value of tv, in any letter case, opens TVMainActivity; anything else,
                // including no value, opens MainActivity. Either branch finishes this activity
                // after starting the next one.
                if ("tv".equalsIgnoreCase(configManager.getValue("platform"))) {
                    Intent intent = new Intent(SplashActivity.this, TVMainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        // For example, splashTime 1000 with 300 ms elapsed gives a 700 ms delay; 1500 ms elapsed
        // gives -500, which is raised to the 10 ms floor.
        if (restTime < 10) restTime = 10;
        handler.postDelayed(launchRunnable, restTime);
    }

    /**
     * Initializes GlobalData, then discards the saved region when there is no tenant map or the
     * map lacks that region, so CustomTask looks the region up from the server instead.
     */
    private void onConfigLoaded(HashMap<String, CustomData.Region> tenantInfo, ConfigManager configManager) {
        GlobalData.initialize(this, configManager);
        String lastRegion = SettingsUtil.getRegion(this);
        if (lastRegion != null && (tenantInfo == null || !tenantInfo.containsKey(lastRegion))) {
            lastRegion = null;
        }
        new CustomTask(tenantInfo, lastRegion, configManager, SettingsUtil.getAccount(this)).execute();
    }

    /**
     * Resolves the default region and, for a signed-in account, re-validates its token, then
     * either completes initialization or shows the offline error.
     */
    private class CustomTask extends AsyncTask<Void, Void, CustomTaskResult> {

        private HashMap<String, CustomData.Region> mTenantInfo;
        private String mLastRegion;
        private ConfigManager mConfigManager;
        private CustomData.Account mAccount;
        private boolean mHasSignIn;
        private String mToken;

        public CustomTask(HashMap<String, CustomData.Region> tenantInfo, String lastRegion,
                          ConfigManager configManager, CustomData.Account account) {
            this.mTenantInfo = tenantInfo;
            this.mLastRegion = lastRegion;
            this.mConfigManager = configManager;
            this.mAccount = account;
            // Sign-in state and token are captured here on the main thread, before the background
            // callables use them.
            this.mHasSignIn = account.hasSignIn();
            this.mToken = account.getToken();
        }

        @Override
        protected CustomTaskResult doInBackground(Void... params) {
            CustomTaskResult result = null;
            // Signed in: the region lookup and token check run in parallel. A blank region makes
            // result null even if sign-in succeeded, while a failed sign-in only leaves
            // signInResult null.
            if (mHasSignIn) {
                ExecutorService pool = Executors.newFixedThreadPool(2);

                Future<String> defaultRegionFuture = pool.submit(new DefaultRegionCallable());
                Future<SignInResult> signInFuture = pool.submit(new SignInCallable());
                try {
                    String defaultRegion = defaultRegionFuture.get();
                    if (!StringUtil.isBlankSpace(defaultRegion)) {
                        SignInResult signInResult = null;

                        try {
                            signInResult = signInFuture.get();
                        } catch (Exception ignored) {
                        }

                        result = new CustomTaskResult(defaultRegion, signInResult);
                    }
                } catch (Exception ignored) {
                }
            } else {
                // Not signed in: a blank or missing region falls back to US, so this path never
                // yields a null result.
                String defaultRegion = getDefaultRegion();
                if (StringUtil.isBlankSpace(defaultRegion)) {
                    result = new CustomTaskResult("US", null);
                } else {
                    result = new CustomTaskResult(defaultRegion, null);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CustomTaskResult result) {
            if (mDestroyed) return;
            if (result != null) {
                // A valid sign-in result is copied into the account inside a startEdit/endEdit
                // pair and recorded as an automatic login; otherwise the stored account is cleared
                // and the user continues signed out.
                if (result.signInResult != null) {
                    mAccount.startEdit();
                    result.signInResult.setAccount(mAccount);
                    mAccount.endEdit(SplashActivity.this, true);
                    Analytics.loginAuto(mAccount, "android", mAccount.getUserName());
                } else {
                    mAccount.clear(SplashActivity.this);
                }
                notifyInitializeCompleted(mConfigManager, new CustomData(result.defaultRegion,
                        mTenantInfo, mAccount));
            } else {
                // Reached only on the signed-in path, when the region came back blank or waiting
                // for it threw.
                mAccount.clear(SplashActivity.this);
                showDialog(null, null, getString(R.string.ALERT_DIALOG_TITLE_ERROR), getString(R.string.APP_OFF_LINE_ERROR), getString(R.string.ALERT_DIALOG_BUTTON_EXIT), true);
            }
        }

        /**
         * Prefers the saved region kept by onConfigLoaded; otherwise downloads the XML at the
         * getDefaultRegion URL and takes the text of the first code element, upper-cased, so us
         * becomes US. Any failure, such as a network error or a missing element, gives null.
         */
        private String getDefaultRegion() {
            String defaultRegion = null;
            if (mLastRegion != null){
                defaultRegion = mLastRegion;
            } else {
                try {
                    final String url = mConfigManager.getValue("getDefaultRegion");
                    final String data = HttpDataService.getRemoteData(url);
                    final Document dom = DOMUtil.parse(new ByteArrayInputStream(data.getBytes()));
                    defaultRegion = dom.getDocumentElement()
                            .getElementsByTagName("code").item(0).getFirstChild()
                            .getNodeValue().toUpperCase();
                } catch (Exception ignored) {
                }
            }

            return defaultRegion;
        }

        private class DefaultRegionCallable implements Callable<String> {
            @Override
            public String call() throws Exception {
                return getDefaultRegion();
            }
        }

        /**
         * Treats an exception, a null result or any non-zero code as a failed sign-in; on failure
         * it logs the token out and returns null.
         */
        private class SignInCallable implements Callable<SignInResult> {
            @Override
            public SignInResult call() throws Exception {
                SignInResult signInResult = null;

                try {
                    signInResult = AuthHelper.doAuth(mToken);
                    if (signInResult != null) {
                        int code = signInResult.getCode();
                        if (code != 0) {
                            signInResult = null;
                        }
                    }
                } catch (Exception ignored) {
                }

                if (signInResult == null) {
                    AuthHelper.doLogout(mToken);
                }

                return signInResult;
            }
        }
    }

    /**
     * Resolved region plus the sign-in result, which is null when there was no successful sign-in.
     */
    private static class CustomTaskResult {
        public final String defaultRegion;
        public final SignInResult signInResult;

        public CustomTaskResult(String defaultRegion, SignInResult signInResult) {
            this.defaultRegion = defaultRegion;
            this.signInResult = signInResult;
        }
    }
}
