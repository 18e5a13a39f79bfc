/*
 * Carries app-wide account, region and subscription events over one broadcast action, with an int
 * extra naming the event. Static fire methods build and send the broadcast, register and
 * unregister wrap the Context calls, and onReceive maps the type to a callback. The listener's
 * interfaces decide which events it hears: each case checks instanceof, so one listener may
 * implement several interfaces to receive several groups, and events for interfaces it lacks are
 * dropped.
 */
package com.garlavo.android.kylintv.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.kylintv.CONSTANT;

public class KylinTvReceiver extends BroadcastReceiver {

	/**
	 * Used as the default for a missing extra, so broadcasts without a type match no case and are
	 * ignored.
	 */
	protected final static int TYPE_NONE = -1;
	protected final static int TYPE_SIGN_IN = 1;
	protected final static int TYPE_LOGOUT = 2;
	protected final static int TYPE_SESSION_INVALID = 3;
	protected final static int TYPE_REGION_CHANGED = 4;
	protected final static int TYPE_SUBSCRIBED_ONLY_CHANGED = 5;

	/**
	 * Marker parent so the one constructor accepts any of the listener kinds below.
	 */
	public interface KylinTvEventsListener {
	}

	public interface AccountEventsListener extends KylinTvEventsListener {

		/**
		 * Need to change the UI when sign in OK.
		 */

		void onSignIn();

		/**
		 * Need to change the UI when logout.
		 */

		void onLogout();

		/**
		 * Need to change the UI when sessionInvalid
		 */
		void onSessionInvalid();

	}

	public interface RegionEventsListener extends KylinTvEventsListener {

		void onRegionChanged();
	}

	public interface SubscribedOnlyEventsListener extends KylinTvEventsListener {
		void onSubscribedOnlyChanged();

	}

	/**
	 * May be null, in which case every instanceof check fails and all events are ignored.
	 */
	private final KylinTvEventsListener eventsListener;

	public KylinTvReceiver(KylinTvEventsListener listener) {
		eventsListener = listener;
	}

	public static void register(Context context, KylinTvReceiver receiver) {
		// A null context or receiver makes this a no-op; the filter matches only the shared
		// action.
		if (context != null && receiver != null) {
			IntentFilter filter = new IntentFilter(
					Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
			// From the TIRAMISU SDK level on, the receiver is registered as not exported, so
			// broadcasts from other apps do not reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
		}
	}

	public static void unregister(Context context, KylinTvReceiver receiver) {
		if (context != null && receiver != null) {
			// Unregistering a receiver that is not registered makes the platform throw
			// IllegalArgumentException, so each call should pair with a register.
			context.unregisterReceiver(receiver);
		}
	}

	/*
	 * ================================================================ Fire
	 * events
	 * ==============================
	 * ================================================
	 */

	public static void fireSignIn(Context context) {
		// Each fire method builds the same action and differs only in the type value, which
		// onReceive switches on.
		Intent intent = new Intent(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
		intent.putExtra(Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE),
				TYPE_SIGN_IN);
		intent.setPackage(context.getPackageName());

		// Limited to this app's package, so other apps do not receive it; context must
		// not be null.
		context.sendBroadcast(intent);
	}

	public static void fireLogout(Context context) {
		Intent intent = new Intent(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
		intent.putExtra(Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE),
				TYPE_LOGOUT);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);

	}

	public static void fireSessionInvalid(Context context) {
		Intent intent = new Intent(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
		intent.putExtra(Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE),
				TYPE_SESSION_INVALID);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void fireRegionChanged(Context context) {
		Intent intent = new Intent(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
		intent.putExtra(Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE),
				TYPE_REGION_CHANGED);
		context.sendBroadcast(intent);
	}

	public static void fireSubscribedOnlyChanged(Context context) {
		Intent intent = new Intent(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.RECEIVER));
		intent.putExtra(Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE),
				TYPE_SUBSCRIBED_ONLY_CHANGED);
		context.sendBroadcast(intent);
	}

	/*
	 * ================================================================ Receive
	 * events
	 * =====================================
	 * ===========================================
	 */

	@Override
	public final void onReceive(Context context, Intent intent) {
		// onReceive is final, so subclasses cannot change the dispatch; the action itself is not
		// checked and the type alone picks the callback.
		int type = intent.getIntExtra(
				Extras.key(CONSTANT.K.KYLIN_TV_RECEIVER.EXTRA_TYPE), TYPE_NONE);
		switch (type) {
		case TYPE_SIGN_IN:
			if (eventsListener instanceof KylinTvReceiver.AccountEventsListener) {
				((KylinTvReceiver.AccountEventsListener) eventsListener)
						.onSignIn();

			}
			break;
		case TYPE_LOGOUT:
			if (eventsListener instanceof KylinTvReceiver.AccountEventsListener) {
				((KylinTvReceiver.AccountEventsListener) eventsListener)
						.onLogout();

			}
			break;
		case TYPE_SESSION_INVALID:
			if (eventsListener instanceof KylinTvReceiver.AccountEventsListener) {
				((KylinTvReceiver.AccountEventsListener) eventsListener)
						.onSessionInvalid();

			}
			break;
		case TYPE_REGION_CHANGED:
			if (eventsListener instanceof KylinTvReceiver.RegionEventsListener) {
				((KylinTvReceiver.RegionEventsListener) eventsListener)
						.onRegionChanged();

			}
			break;
		case TYPE_SUBSCRIBED_ONLY_CHANGED:
			if (eventsListener instanceof KylinTvReceiver.SubscribedOnlyEventsListener) {
				((KylinTvReceiver.SubscribedOnlyEventsListener) eventsListener)
						.onSubscribedOnlyChanged();

			}
			break;
		}
	}

}
