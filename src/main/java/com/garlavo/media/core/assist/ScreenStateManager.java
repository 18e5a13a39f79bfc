package com.garlavo.media.core.assist;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

@SuppressWarnings("unused") public final class ScreenStateManager {

    @SuppressLint("StaticFieldLeak") private static ScreenStateManager sInstance;

    /**
     * Creation is synchronized, but getInstance reads the field without locking.
     */
    public synchronized static void createInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new ScreenStateManager(applicationContext);
        }
    }

    public static boolean isInstanceCreated() {
        return sInstance != null;
    }

    public static ScreenStateManager getInstance() {
        ScreenStateManager instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return instance;
    }

    private final KeyguardManager mKeyguardManager;
    private final PowerManager mPowerManager;
    private final Context mApplicationContext;

    private ScreenStateManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        mPowerManager = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
        mKeyguardManager =
                (KeyguardManager) mApplicationContext.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public void registerScreenStateReceiver(ScreenStateReceiver receiver) {
        // Registers on the application context. Unregister through this manager with the same
        // receiver object; unregistering one that is not registered throws
        // IllegalArgumentException.
        mApplicationContext.registerReceiver(receiver, ScreenStateReceiver.generateIntentFilter());
    }

    public void unregisterScreenStateReceiver(ScreenStateReceiver receiver) {
        mApplicationContext.unregisterReceiver(receiver);
    }

    /**
     * @param containKeyguardNotRestricted whether the keyguard is
     *                                     not {@link KeyguardManager#inKeyguardRestrictedInputMode()}.
     * @return whether is screened on.
     */
    public boolean isScreenOn(boolean containKeyguardNotRestricted) {
        boolean isScreenOn = (mPowerManager != null && mPowerManager.isScreenOn());
        if (containKeyguardNotRestricted) {
            // With the flag set, the result is true only if PowerManager reports the screen on
            // and input is not restricted by the keyguard.
            isScreenOn = isScreenOn && !isKeyguardRestricted();
        }
        return isScreenOn;
    }

    /**
     * @return whether the keyguard is {@link KeyguardManager#inKeyguardRestrictedInputMode()}
     */
    boolean isKeyguardRestricted() {
        return mKeyguardManager != null && mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public static abstract class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Generate the screen state intent filter.
         *
         * @return the intent filter.
         */
        public static IntentFilter generateIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            return filter;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // USER_PRESENT means the device was unlocked, so the screen counts as on. With no
            // restricting keyguard, SCREEN_ON and USER_PRESENT can both report true in a row.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                onScreenStateChanged(true);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Needs createInstance to have run, otherwise getInstance throws
                // IllegalStateException. A restricted keyguard defers "on" until USER_PRESENT.
                if (!ScreenStateManager.getInstance().isKeyguardRestricted()) {
                    onScreenStateChanged(true);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onScreenStateChanged(false);
            }
        }

        /**
         * Called when screen state changed,
         * but not distinct whether is {@link Intent#ACTION_SCREEN_ON} or {@link Intent#ACTION_USER_PRESENT}
         * to call this method.
         *
         * @param isScreenOn whether the screen is on.
         */
        public abstract void onScreenStateChanged(boolean isScreenOn);
    }
}
