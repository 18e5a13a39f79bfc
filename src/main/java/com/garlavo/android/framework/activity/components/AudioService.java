/*
 * Runs audio playback in a background service that callers drive only through broadcasts inside
 * the app. The static helpers send an ACTION_CONTROL intent carrying a byte command, and the
 * AudioCommandReceiver registered in onCreate turns it into calls on a single player built by the
 * application's audio factory. The player reports back through sendStatus as ACTION_UPDATE
 * broadcasts, which AudioServiceReceiver subclasses decode into callbacks. The URL in use is kept
 * in a static field so callers can query it without binding. Commands only act once startService
 * has created the service, because until then no control receiver is registered.
 */
package com.garlavo.android.framework.activity.components;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseApplication;
import com.garlavo.android.framework.providers.IAudioFactoryProvider;

/**
 * The service is also the status sender handed to every player it creates, so player events come
 * back through sendStatus.
 */
public class AudioService extends Service implements IAudioFactoryProvider.AudioPlayer.IStatusSender {
    private static final String ACTION_CONTROL = "com.garlavo.android.base.component.AudioService.ACTION_CONTROL";
    private static final String ACTION_UPDATE = "com.garlavo.android.base.component.AudioService.ACTION_UPDATE";
    private static final String EXTRA_CMD = "cmd";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_VOLUME = "volume";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_FOREGROUND = "foreground";
    private static final String NOTIFICATION_CHANNEL = "audio";
    /**
     * Shared by the static helpers and the service instance. A non-blank value means a URL was
     * started and not yet stopped, which isPlaying() reports, even while paused, because pausing
     * leaves it set.
     */
    private static String sCurrentAudioUrl;
    /**
     * CMD_NONE is the default read when an intent has no command, so such intents match no case in
     * AudioCommandReceiver and are ignored.
     */
    private static final byte CMD_NONE = -1;
    private static final byte CMD_PLAY = 0;
    private static final byte CMD_PAUSE = 1;
    private static final byte CMD_STOP = 2;
    private static final byte CMD_VOLUME = 3;
    private static final byte LOG_SERVICE_START = 0;
    private static final byte LOG_SERVICE_STOP = 1;
    private static final byte LOG_PLAYER_PLAY = 2;
    private static final byte LOG_PLAYER_PAUSE = 3;
    private static final byte LOG_PLAYER_STOP = 4;
    private AudioCommandReceiver mAudioCommandReceiver;
    private IAudioFactoryProvider.AudioPlayer mAudioPlayer;

    /**
     * Compares case-insensitively against the current URL; a blank argument always gives false.
     */
    public static boolean isPlaying(String audioUrl) {
        return isSameUrl(audioUrl, sCurrentAudioUrl);
    }

    public static boolean isPlaying() {
        return !StringUtil.isBlankSpace(sCurrentAudioUrl);
    }

    public static void startService(Context context) {
        if (context != null) {
            // Some platform versions refuse startService from the background and throw. The
            // fallback on Android O and later starts the service as a foreground service, which
            // then shows itself as one in onStartCommand, and below O the exception is simply
            // dropped.
            try {
                context.startService(new Intent(context, AudioService.class));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, AudioService.class).putExtra(EXTRA_FOREGROUND, true));
                }
            }
            // The start is logged on every path, including below O when the first attempt threw
            // and nothing else was tried.
            log(LOG_SERVICE_START, context.getClass().getName());
        }
    }

    public static void stopService(Context context) {
        if (context != null) {
            // A stop command is broadcast before the service is stopped; onDestroy also stops the
            // player, so playback ends and the static URL is cleared either way.
            stop(context);
            context.stopService(new Intent(context, AudioService.class));
            log(LOG_SERVICE_STOP, context.getClass().getName());
        }
    }

    public static void registerStatusReceiver(Context context, AudioServiceReceiver receiver) {
        if (context != null && receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_UPDATE);
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from inside the app reach it.
            registerAppReceiver(context, receiver, filter);
        }
    }

    /**
     * The receiver must have been registered on this same context through registerStatusReceiver,
     * otherwise the platform throws IllegalArgumentException.
     */
    public static void unregisterStatusReceiver(Context context, AudioServiceReceiver receiver) {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public static void play(Context context, String audioUrl) {
        sendCommand(context, CMD_PLAY, audioUrl);
    }

    public static void pause(Context context) {
        sendCommand(context, CMD_PAUSE);
    }

    public static void stop(Context context) {
        sendCommand(context, CMD_STOP);
    }

    /**
     * Does not change the volume; it asks the service to broadcast a volume update so that status
     * receivers call onVolumeChanged.
     */
    public static void updateVolume(Context context) {
        sendCommand(context, CMD_VOLUME);
    }

    /**
     * Maps a slider position onto the music stream range, truncating toward zero: with a stream
     * maximum of 15, progress 50 of maxProgress 100 gives (int) 7.5 = 7. The volume UI is shown
     * and a sound plays; no status update is broadcast here.
     */
    public static void setVolume(Context context, float progress, float maxProgress) {
        AudioManager audioManager = getAudioManager(context);
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = (int) (maxVolume * progress / maxProgress);
            int flags = 0;
            flags |= AudioManager.FLAG_SHOW_UI;
            flags |= AudioManager.FLAG_PLAY_SOUND;
            flags |= AudioManager.FLAG_PLAY_SOUND;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flags);
        }
    }

    /**
     * Inverse of setVolume: volume 7 of 15 with maxProgress 100 gives (int) 46.67 = 46. Returns -1
     * when there is no context or the stream maximum is zero.
     */
    public static int getVolumeProgress(Context context, float maxProgress) {
        int progress = -1;
        AudioManager audioManager = getAudioManager(context);
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume != 0) {
                progress = (int) (volume * maxProgress / maxVolume);
            }
        }
        return progress;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        // The static URL outlives any single service instance, so a new instance clears what an
        // earlier one left.
        setCurrentAudioUrl(null);
        mAudioCommandReceiver = new AudioCommandReceiver();
        IntentFilter tempFilter = new IntentFilter();
        tempFilter.addAction(ACTION_CONTROL);
        // The control receiver lives only as long as the service; onDestroy unregisters it.
        registerAppReceiver(this, mAudioCommandReceiver, tempFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A foreground start must call startForeground at once, or the system stops the app.
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            // The channel is created first because a Notification.Builder on O and later posts to
            // a named channel. The notification id passed to startForeground must be non-zero.
            startForeground(1, new Notification.Builder(this, NOTIFICATION_CHANNEL).setSmallIcon(android.R.drawable.ic_media_play).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unregisters the control receiver, then stops the player, which also clears the static
        // URL so isPlaying() reports false once the service is gone.
        unregisterReceiver(mAudioCommandReceiver);
        stopMediaPlayer();
    }

    /**
     * Only status 4 carries a parameter, read from params[0], so a player reporting an error must
     * pass its error code as the first argument.
     */
    @Override
    public void sendStatus(int status, int... params) {
        Intent intent = new Intent(ACTION_UPDATE);
        // Restricting the intent to this package keeps status broadcasts inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, status);
        switch (status) {
            case 4: // error
                intent.putExtra(EXTRA_ERROR, params[0]);
                break;
        }
        sendBroadcast(intent);
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A null current URL gives false through equalsIgnoreCase, so nothing counts as playing after
     * a stop.
     */
    private static boolean isSameUrl(String audioUrl, String currentAudioUrl) {
        if (StringUtil.isBlankSpace(audioUrl)) {
            return false;
        }
        return audioUrl.equalsIgnoreCase(currentAudioUrl);
    }

    /**
     * START, STOP and PLAY entries need a first parameter and are skipped without one; PAUSE and
     * STOP PLAYER need none, and unknown types log nothing.
     */
    private static void log(byte type, Object... params) {
        StringBuffer stringBuffer = new StringBuffer();
        switch (type) {
            case LOG_SERVICE_START:
                if (params == null || params.length <= 0) {
                    return;
                }
                stringBuffer.append("START (");
                stringBuffer.append(params[0]);
                stringBuffer.append(")");
                break;
            case LOG_SERVICE_STOP:
                if (params == null || params.length <= 0) {
                    return;
                }
                stringBuffer.append("STOP (");
                stringBuffer.append(params[0]);
                stringBuffer.append(")");
                break;
            case LOG_PLAYER_PLAY:
                if (params == null || params.length <= 0) {
                    return;
                }
                stringBuffer.append("PLAY AUDIO (");
                stringBuffer.append("url='");
                stringBuffer.append(params[0]);
                stringBuffer.append("'");
                stringBuffer.append(")");
                break;
            case LOG_PLAYER_PAUSE:
                stringBuffer.append("PLAYER PAUSED");
                break;
            case LOG_PLAYER_STOP:
                stringBuffer.append("PLAYER STOPPED");
                break;
            default:
                return;
        }
        Log.d("garlavo/AudioService", stringBuffer.toString());
    }

    /**
     * Only CMD_PLAY reads a parameter, taking param[0] as the URL; every other command ignores the
     * varargs.
     */
    private static void sendCommand(Context context, byte cmd, Object... param) {
        if (context != null) {
            Intent intent = new Intent(ACTION_CONTROL);
            intent.setPackage(context.getPackageName());
            // The command is put as a byte, matching getByteExtra on the receiving side; any other
            // type would read back as CMD_NONE.
            intent.putExtra(EXTRA_CMD, cmd);
            switch (cmd) {
                case CMD_PLAY:
                    intent.putExtra(EXTRA_URL, (String)param[0]);
                    break;
            }
            context.sendBroadcast(intent);
        }
    }

    private static AudioManager getAudioManager(Context context) {
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Handles three cases. A blank URL stops playback. The current URL resumes the existing player
     * if it is not playing. Any other URL records itself, releases the old player and builds and
     * starts a new one.
     */
    private void startMediaPlayer(String audioUrl) {
        if (StringUtil.isBlankSpace(audioUrl)) {
            stopMediaPlayer();
        } else {
            // The comparison ignores case, so a URL that differs from the current one only in
            // letter case resumes instead of restarting.
            if (isSameUrl(audioUrl, getCurrentAudioUrl())) {
                if (!mAudioPlayer.playing()) {
                    mAudioPlayer.resume();
                }
            } else {
                setCurrentAudioUrl(audioUrl);
                releaseMediaPlayer();
                // Passing the service as the status sender routes the new player's events to
                // sendStatus.
                mAudioPlayer = BaseApplication.getAudioFactoryProvider(this).createAudioPlayer(audioUrl, this);
                mAudioPlayer.start();
                log(LOG_PLAYER_PLAY, audioUrl);
            }
        }
    }

    private void pauseMediaPlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
        // The pause is logged even when no player exists.
        log(LOG_PLAYER_PAUSE);
    }

    private void stopMediaPlayer() {
        // The URL is cleared before the release so that isPlaying() turns false with the stop.
        setCurrentAudioUrl(null);
        releaseMediaPlayer();
        log(LOG_PLAYER_STOP);
    }

    private void releaseMediaPlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }
        // Nulled on every path, so a second release does nothing.
        mAudioPlayer = null;
    }

    /**
     * Volume updates reuse ACTION_UPDATE without a status extra, so AudioServiceReceiver reads
     * status 0 and then checks EXTRA_VOLUME.
     */
    private void updateVolume() {
        Intent intent = new Intent(ACTION_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_VOLUME, true);
        sendBroadcast(intent);
    }

    private void setCurrentAudioUrl(String audioUrl) {
        sCurrentAudioUrl = audioUrl;
    }

    private String getCurrentAudioUrl() {
        return sCurrentAudioUrl;
    }

    /**
     * As an inner class, it calls the service's player methods directly and acts on the service's
     * single player.
     */
    private class AudioCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte cmd = intent.getByteExtra(EXTRA_CMD, CMD_NONE);
            switch (cmd) {
                case CMD_PLAY:
                    startMediaPlayer(intent.getStringExtra(EXTRA_URL));
                    break;
                case CMD_PAUSE:
                    pauseMediaPlayer();
                    break;
                case CMD_STOP:
                    stopMediaPlayer();
                    break;
                case CMD_VOLUME:
                    updateVolume();
                    break;
            }
        }
    }

    /**
     * Subclass this and register it with registerStatusReceiver. onReceive is final and maps
     * status codes: 1 prepared, 2 buffering started, 3 buffering ended, 4 error with its code, 5
     * completed, and 0 only when the volume flag is set. Any other code is ignored.
     */
    public static abstract class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing status reads as 0, which is how volume-only broadcasts arrive.
            int status = intent.getIntExtra(EXTRA_STATUS, 0);
            switch (status) {
                case 4:
                    onError(intent.getIntExtra(EXTRA_ERROR, 0));
                    break;
                case 2:
                    onBuffer(true);
                    break;
                case 3:
                    onBuffer(false);
                    break;
                case 5:
                    onCompleted();
                    break;
                case 1:
                    onPrepared();
                    break;
                case 0:
                    // no player status; volume updates arrive this way
                    if (intent.getBooleanExtra(EXTRA_VOLUME, false)) {
                        onVolumeChanged();
                    }
                    break;
            }
        }

        protected abstract void onError(int errorCode);

        protected abstract void onBuffer(boolean buffering);

        protected abstract void onCompleted();

        protected abstract void onPrepared();

        protected abstract void onVolumeChanged();
    }
}
