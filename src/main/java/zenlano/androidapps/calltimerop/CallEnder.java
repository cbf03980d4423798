/*
 * Hangs up the active call. On Android P and later it uses TelecomManager.endCall, and only when
 * the answer-calls permission check passes. Older versions get the hidden ITelephony binder by
 * reflection on TelephonyManager. If reflection fails, or endCall throws SecurityException while
 * this app is an enabled notification listener, it falls back to sending the PendingIntent from
 * setEndCallIntent. With the listener off, it posts a notification that leads to configuration
 * instead. The context comes from DialerState at construction.
 */
package zenlano.androidapps.calltimerop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.ChannelNotifier;
import zenlano.androidapps.calltimerop.utils.PermissionChecker;
import zenlano.androidapps.calltimerop.utils.SBarErrNotifierReceiver;

import java.lang.reflect.Method;

public class CallEnder {

	/**
	 * Stays null until setEndCallIntent is called; the intent fallback then returns false.
	 */
	PendingIntent endCallIntent = null;
	Context context = null;
	
	public CallEnder() {
		context = DialerState.getInstance().getContext();
	}
	
	/**
	 * Returns true only when the platform call reports success or the fallback intent was sent.
	 */
	public boolean endCall() {

		boolean isTerminated = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

			// A missing service or missing permission yields false silently, without the
			// notification.
			if (tm != null && PermissionChecker.hasAnswerCallsPermission(context)) {
				isTerminated = tm.endCall();
			}
		} else {

			isTerminated = endCallReflectively();
		}

		return isTerminated;
	}

	public void setEndCallIntent(PendingIntent intent) {
		endCallIntent = intent;
	}

	private boolean endCallReflectively() {

		ITelephony itelephony = null;
		
		boolean isCallEnded = false;

		try {

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Class.forName on the runtime class name gets the concrete subclass.
			// getDeclaredMethod only finds methods declared on that exact class, not inherited
			// ones.
			Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());

			Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

			// Disable access check to private methods.
			methodGetITelephony.setAccessible(true);

			// Invoke getITelephony() to get the ITelephony interface.
			itelephony = (ITelephony) methodGetITelephony.invoke(telephonyManager);

		} catch (Exception e) {
			Log.e("CallTimer", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("CallTimer", "Exception object: " + e);
			e.printStackTrace();

			return endCallWithIntent();
		}
		
		// Only SecurityException is handled here; it decides between the intent fallback and the
		// user notification.
		try {
			isCallEnded = itelephony.endCall();
		} catch (SecurityException e) {

			e.printStackTrace();

			if (!isListenerEnabled()) {
				isCallEnded = false;
				notifyCantHangUp();
			} else {
				isCallEnded = endCallWithIntent();
			}
		}
		
		return isCallEnded; 
	}

	/**
	 * Resets the DialerState ended flag before trying, even when no intent is set. It returns true
	 * only if send succeeds; a cancelled intent gives false.
	 */
	private boolean endCallWithIntent()
	{
		boolean result = false;

		DialerState.getInstance().setEnded(false);
		if (endCallIntent != null) {
			try {

				endCallIntent.send();
				result = true;
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Both branches use notification id 4, so repeated failures replace one notification instead
	 * of stacking. Android O and later go through ChannelNotifier; older versions build a
	 * max-priority, ongoing notification.
	 */
	private void notifyCantHangUp() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			ChannelNotifier notifier = new ChannelNotifier(context);
			Notification.Builder builder = notifier.createHeadUpBuilder(
					context.getString(R.string.notification_cant_hangup),
					context.getString(R.string.notification_tap_config));

			addNotificationActions(builder);
			notifier.showNotification(4, builder);

		} else {

			Notification.Builder builder = new Notification.Builder(context);

			builder.setPriority(Notification.PRIORITY_MAX)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.notification_cant_hangup))
					.setContentText(context.getString(R.string.notification_tap_config))
					.setOngoing(true)
					.setVibrate(new long[] {0, 1000, 1000})
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setAutoCancel(true);

			addNotificationActions(builder);
			NotificationManager notifyMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notifyMgr.notify(4, builder.build());
		}

	}

	private void addNotificationActions(Notification.Builder builder) {

		Intent configIntent = new Intent(context, SBarErrNotifierReceiver.class);
		// Both the content tap and the action button broadcast to SBarErrNotifierReceiver.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, 0);

		if (builder != null) {
			builder.setContentIntent(pendingIntent);
			builder.addAction(android.R.drawable.ic_menu_preferences,
					context.getString(R.string.notification_configure),
					pendingIntent
			);
		}
	}

	/**
	 * The secure setting is a colon-separated list of flattened component names. Example:
	 * "pkg.one/.A:pkg.two/.B" matches when this app's package is pkg.two. Entries that cannot be
	 * unflattened are skipped, and an empty or missing setting gives false.
	 */
	private boolean isListenerEnabled() {

		final String packageName = context.getPackageName();
		boolean isEnabled = false;

		final String flatNames = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");

		if (TextUtils.isEmpty(flatNames)) return false;

		final String[] names = flatNames.split(":");

		for (int i = 0; i < names.length; i++) {
			final ComponentName componentName = ComponentName.unflattenFromString(names[i]);

			if (componentName != null) {
				if (TextUtils.equals(packageName, componentName.getPackageName())) {
					isEnabled = true;
					break;
				}
			}
		}

		return isEnabled;
	}
}
