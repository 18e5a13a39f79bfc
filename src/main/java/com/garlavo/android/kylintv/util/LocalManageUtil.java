/*
 * Works out a locale from the language id in SettingsUtil and applies it. setLocal returns a new
 * context on a copied configuration; setApplicationLanguage changes the given resources in place.
 * Both also set the JVM default locale. The system locale is captured once and used when no known
 * language is chosen.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.garlavo.android.kylintv.activity.components.GlobalData;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (SettingsUtil.getLanguage) to the application; with
 * none chosen, the system's language stays.
 */
public class LocalManageUtil {

    /**
     * Captured once and never cleared. Later captures overwrite it.
     */
    private static Locale sSystemLocale;

    /**
     * Remembers the system's language before the application's is applied.
     */
    public static void saveSystemCurrentLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // On Android N and later, the first locale of the list is taken; earlier versions have
        // only the single locale field.
        sSystemLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    public static Locale getSystemLocale(Context context) {
        // Captured lazily here. If this first runs after setApplicationLanguage has changed the
        // configuration, it records the application's locale instead.
        if (sSystemLocale == null) {
            saveSystemCurrentLanguage(context);
        }
        return sSystemLocale;
    }

    /**
     * @return the locale of the chosen language, or the system's.
     */
    private static Locale getSetLocale(Context context) {
        String language = SettingsUtil.getLanguage(context);
        if (GlobalData.LANGUAGE_ID_EN.equals(language)) {
            return Locale.ENGLISH;
        } else if (GlobalData.LANGUAGE_ID_ZH_CN.equals(language)) {
            return Locale.CHINESE;
        } else if (GlobalData.LANGUAGE_ID_ZH_TW.equals(language)) {
            return Locale.TAIWAN;
        }
        // Any other value, including none, falls back to the system locale.
        return getSystemLocale(context);
    }

    /**
     * @return a context whose resources are in the chosen language.
     */
    public static Context setLocal(Context context) {
        // A copy, so the incoming context's configuration stays as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale = getSetLocale(context);
        // Changes the default for the whole process, not just this context, so formatting
        // elsewhere follows the chosen language.
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.locale = locale;
        }
        // The caller must use the returned context; the one passed in keeps its old language.
        return context.createConfigurationContext(config);
    }

    /**
     * Puts the application's own resources into the chosen language.
     */
    @SuppressWarnings("deprecation")
    public static void setApplicationLanguage(Context context) {
        Resources resources = context.getResources();
        // Unlike setLocal, this edits the resources' own configuration, which updateConfiguration
        // then applies.
        Configuration config = resources.getConfiguration();
        Locale locale = getSetLocale(context);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void onConfigurationChanged(Context context) {
        // Applies the chosen language again after a configuration change, which can otherwise
        // bring back the system's locale.
        setApplicationLanguage(context);
    }
}
