/*
 * Runs the splash screen. onCreate builds a ConfigManager, copies its values by reflection into
 * same-named fields of this activity, lets the subclass build its views, records the start time,
 * then calls initServerConfig. When notifyInitializeCompleted is called it initializes the
 * application and, once the remaining splash time has passed, finishes this activity and calls
 * openMainActivity.
 */
package com.garlavo.android.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.garlavo.android.common.util.ReflectUtil;
import com.garlavo.android.framework.config.ConfigManager;

import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class BaseSplashActivity extends Activity {

	public static final long DEFAULT_SPLASH_TIME = 1000;
	public static final long MIN_REST_TIME = 10;

	private long mStartTime;
	/**
	 * fillValues also walks this class, so a config value named splashTime overrides this default.
	 */
	private long splashTime = DEFAULT_SPLASH_TIME;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLocalConfig();
	}

	private void initLocalConfig() {
		final ConfigManager configManager = new ConfigManager();
		configManager.initialize(this);

		fillValues(configManager);

		initComponents();

		// Taken after config loading and view setup, so only later work counts against splashTime.
		mStartTime = System.currentTimeMillis();

		initServerConfig(configManager);
	}

	private void fillValues(ConfigManager configManager) {
		HashMap<String, String> params = configManager.getParams();

		final String SDK_CLASS_NAME = Activity.class.getName();

		Class<?> cls = getClass();
		// Walks from the concrete subclass up to, but not into, Activity, so only app-declared
		// fields are filled.
		while (!cls.getName().equals(SDK_CLASS_NAME)) {
			final Field[] fields = cls.getDeclaredFields();
			for (final Field field : fields) {
				try {
					field.setAccessible(true);
					String name = field.getName();
					String value = configManager.getValue(name, params);
					// A null value leaves the field unchanged; a failure on one field is skipped
					// and the rest are still filled.
					if (value != null) {
						ReflectUtil.setField(this, field, value);
					}
				} catch (Exception e) {
					// IGNORE...
				}
			}
			cls = cls.getSuperclass();
		}
	}

	protected final void mergeServerConfig(ConfigManager configManager,
			HashMap<String, String> serverConfig) {
		configManager.putParams(serverConfig);
	}

	protected final void notifyInitializeCompleted(final ConfigManager configManager,
			final BaseApplication.ICustomData customData) {
		final BaseApplication application = (BaseApplication) getApplication();
		application.initialize(configManager, customData);

		// With splashTime 1000 and 400 ms elapsed, the wait is 600 ms; past 1000 ms the negative
		// result is raised to 10 ms.
		final long restTime = splashTime - (System.currentTimeMillis() - mStartTime);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Finishing first keeps the splash screen off the back stack once the main
				// activity opens.
				finish();
				openMainActivity(configManager, customData);
			}
		}, (restTime < MIN_REST_TIME ? MIN_REST_TIME : restTime));
	}

	protected abstract void initComponents();

	protected abstract void initServerConfig(ConfigManager configManager);

	protected abstract void openMainActivity(ConfigManager configManager,
			BaseApplication.ICustomData customData);
}
