/*
 * Wraps a PubNub client that listens for order-success messages and forwards their payloads to
 * registered listeners. initPubnub must run before subscribe or unSubscribe, since those call the
 * client without a null check; reconnectPubnub and destroy skip the call when no client exists.
 * The client identifies itself with a uuid built from the persisted device id, so one installation
 * keeps one PubNub identity. The status callback logs connection changes and reconnects on timeout
 * or access-denied events, while the message callback filters by channel prefix and fans the
 * payload out to each listener.
 */
package com.garlavo.android.kylintv.pubnub;

import android.util.Log;

import com.google.gson.JsonElement;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PNService {
    private static final String TAG="PNService";
    private static PNService instance;
    /**
     * The shared instance is created lazily on the first call.
     */
    public static PNService getInstance() {
        if (instance == null) {
            instance = new PNService();
        }
        return  instance;
    }
    private PNService() {
    }

    public String getMuUUID() {
        return muUUID;
    }

    public void setMuUUID(String muUUID) {
        this.muUUID = muUUID;
    }

    /**
     * Only stored and returned through its getter and setter here; initPubnub builds its own uuid
     * instead of using it.
     */
    private String muUUID;
    private static final String pnSubscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    /**
     * Listeners in registration order; addPNServiceListener keeps out entries already present by
     * equals.
     */
    List<OnPubnubListener> listeners = new ArrayList<>();

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    /**
     * Changed only through setInit; initPubnub does not touch it, so it reflects whatever callers
     * last set.
     */
    private volatile boolean init = false;

    private PubNub pubnub;
    /**
     * Messages reach listeners only when their channel name starts with this prefix.
     */
    public static final String PUB_CHANNEL_PRE = "kylinapp_order_success_";
    public void initPubnub() {
        PNConfiguration pnConfiguration = new PNConfiguration();
        Log.i(TAG, "pubnub sub key is set");
        pnConfiguration.setSubscribeKey(pnSubscribeKey);
        pnConfiguration.setSecure(true);
        // Prefixing the stored device id gives a uuid that stays stable across launches of the
        // same installation.
        String uuid = "kylintv_android_"+ DeviceIdConfig.getInstance().deviceId;
        pnConfiguration.setUuid(uuid);
        pubnub = new PubNub(pnConfiguration);
        // 订阅消息监听
        pubnub.addListener(new SubscribeCallback() {
            @Override
            public void status(@NotNull PubNub pubnub, @NotNull PNStatus status) {
                // Heartbeat problems are only logged; subscribe and unsubscribe results are logged
                // by category and can trigger a reconnect.
                switch (status.getOperation()) {
                    case PNHeartbeatOperation:
                        if (status.isError()) {
                            Log.e(TAG, "pubnub PNHeartbeatOperation:" + status);
                        }
                        break;
                    case PNSubscribeOperation:
                    case PNUnsubscribeOperation:
                        switch (status.getCategory()) {
                            case PNConnectedCategory:
                                Log.i(TAG, "pubnub PNConnectedCategory");
                                break;
                            case PNReconnectedCategory:
                                Log.i(TAG, "pubnub PNReconnectedCategory");
                                break;
                            case PNDisconnectedCategory:
                                Log.i(TAG, "pubnub PNDisconnectedCategory");
                                break;
                            case PNUnexpectedDisconnectCategory:
                                Log.i(TAG, "pubnub PNUnexpectedDisconnectCategory");
                                break;
                            // There is no break here, so access denied logs and then falls into
                            // the timeout case, and both end in reconnectPubnub.
                            case PNAccessDeniedCategory:
                                Log.i(TAG, "pubnub PNAccessDeniedCategory");
                            case PNTimeoutCategory:
                                reconnectPubnub();
                                break;
                        }
                        // Any error status from these operations is logged after the category
                        // handling, whatever its category.
                        if (status.isError()) {
                            Log.e(TAG, "pubnub PNHeartbeatOperation:" + status);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void message(@NotNull PubNub pubnub, @NotNull PNMessageResult message) {
                Log.i(TAG, "pubnub receive message is " + message);
                // Messages on other channels are logged above but not forwarded.
                if (message.getChannel().startsWith(PUB_CHANNEL_PRE)) {
                    // Each listener receives the same JsonElement payload, in registration order.
                    for (OnPubnubListener listener : listeners) {
                        Log.i(TAG, "on event update!!!");
                        listener.onEventUpdate(message.getMessage());
                    }
                }
            }

            @Override
            public void presence(@NotNull PubNub pubnub, @NotNull PNPresenceEventResult presence) {

            }

            @Override
            public void signal(@NotNull PubNub pubnub, @NotNull PNSignalResult pnSignalResult) {

            }

            @Override
            public void user(@NotNull PubNub pubnub, @NotNull PNUserResult pnUserResult) {

            }

            @Override
            public void space(@NotNull PubNub pubnub, @NotNull PNSpaceResult pnSpaceResult) {

            }

            @Override
            public void membership(@NotNull PubNub pubnub, @NotNull PNMembershipResult pnMembershipResult) {

            }

            @Override
            public void messageAction(@NotNull PubNub pubnub, @NotNull PNMessageActionResult pnMessageActionResult) {

            }
        });
        Log.i(TAG, "pubnub init finished");
    }


    public void subscribe(String channelName) {
        // The single channel is wrapped in a list; with pubnub still null, before initPubnub, this
        // throws NullPointerException.
        pubnub.subscribe().channels(Arrays.asList(channelName)).execute();
    }

    public void unSubscribe(String channelName) {
        pubnub.unsubscribe().channels(Arrays.asList(channelName)).execute();
    }

    public interface OnPubnubListener{
        void onEventUpdate(JsonElement result);
    }
    /**
     * Adding a listener already registered by equals does nothing, so each listener is notified
     * once per message.
     */
    public void addPNServiceListener(OnPubnubListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePNServiceListener(OnPubnubListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }

    public void reconnectPubnub() {
        // Does nothing before initPubnub has created a client.
        if (pubnub != null) {
            pubnub.reconnect();
        }
    }

    public void destroy() {
        // The client reference and the listener list are both kept after destroy.
        if (pubnub != null) {
            pubnub.destroy();
        }
    }

}
