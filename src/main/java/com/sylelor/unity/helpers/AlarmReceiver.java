/*
 * Schedules local notifications and routes taps on them back to the app. setupAlarm packs the
 * message fields into extras and sets a wakeup alarm that broadcasts to this receiver after the
 * given number of seconds. onReceive then posts a notification unless the app's task is in front.
 * Tapping the notification opens the app's top or launch activity with NOTIFICATION_CLICK_ACTION
 * and the same extras, and that activity's intent goes through handleIntent to the listener from
 * setListener. The hash of the notification id serves as both request code and notification
 * number, which is how cancelAlarm finds the alarm and any shown notification.
 */
package com.sylelor.unity.helpers;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	
	private static final boolean DEBUG = true;
	
	public static final String NOTIFICATION_CLICK_ACTION = "com.sylelor.ALARM_NOTIFICATION_CLICK_ACTION";
	
	private static AlarmActionListener sAlarmActionListener = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Broadcasts without extras are ignored.
		if (bundle != null) {
			String package_name = context.getPackageName();
			boolean is_app_ontop = false;
			String top = null;
			
			// check whether the app is on top
			try {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

				// Without GET_TASKS the check is skipped and the app counts as not in front, so
				// the notification is posted.
				if (context.checkPermission(
						android.Manifest.permission.GET_TASKS,
						Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
					@SuppressWarnings("deprecation")
					List<RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

					if (taskInfo != null) {
						for (int i = 0; i < taskInfo.size(); ++i) {
							RunningTaskInfo task = taskInfo.get(i);
							if (task.baseActivity.getPackageName().equals(package_name)) {
								is_app_ontop = (i == 0);
								top = task.topActivity.getClassName();
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// After a failure is_app_ontop stays false and top stays null, so the notification
				// is still posted and a tap opens the launch activity.
				Log(Log.ERROR, e.toString());
			}
			
			if (is_app_ontop == false) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				@SuppressWarnings("unused")
				ApplicationInfo appInfo = context.getApplicationInfo();
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

				@SuppressWarnings("unused")
				Resources res = context.getResources();

				@SuppressWarnings("unused")
				String type = bundle.getString("notification_type");
				String account = bundle.getString("notification_owner");
				String id = bundle.getString("notification_id");
				String msg = bundle.getString("notification_msg");
				String title = bundle.getString("notification_title");
				@SuppressWarnings("unused")
				String background = bundle.getString("notification_spBackground");
				@SuppressWarnings("unused")
				String btn = bundle.getString("notification_haveBtn");
				@SuppressWarnings("unused")
				String btn_text = bundle.getString("notification_btnText");

				int icon = bundle.getInt("notification_icon");

				Intent notification_intent;
				if (top == null) {
					notification_intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
				} else {
					notification_intent = new Intent();
					notification_intent.setClassName(package_name, top);
				}
				// NEW_TASK is needed because the activity is started from a receiver rather than
				// from an activity.
				notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				notification_intent.setAction(NOTIFICATION_CLICK_ACTION);
				// Copying every extra lets handleIntent read the type, owner, id and action id
				// after a tap.
				notification_intent.putExtras(bundle);

				// Notification.
				{
					builder.setSmallIcon(icon);
					builder.setWhen(System.currentTimeMillis());
					builder.setAutoCancel(true);

					// The request code id.hashCode(), as for the notification, gives each id its own
					// pending intent; FLAG_CANCEL_CURRENT makes a repeat of an id deliver its latest extras.
					builder.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), notification_intent, PendingIntent.FLAG_CANCEL_CURRENT));
					builder.setContentTitle(title);
					builder.setContentText(msg);
					builder.setColor(0xFFEF8018);
				}

				// Cancelling first removes any notification already shown for this id. The id is
				// the tag and its hash is the number, so id "a" uses tag "a" and number 97. id
				// must not be null, or hashCode throws.
				notificationManager.cancel(id, id.hashCode());
				notificationManager.notify(id, id.hashCode(), builder.build());

				reportNotificationState(1/*on-arrive*/, account, id);
			}
		}
	}

	/**
	 * time is a delay in seconds and id must not be null. A second call with the same id and
	 * alarm_action replaces the earlier alarm, because FLAG_CANCEL_CURRENT cancels the older
	 * PendingIntent.
	 */
	public static void setupAlarm(Context context, String type, int time, String account, String id, String msg, String title, String bg, String button, String button_text, String actionId, String small_icon, String alarm_action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		Resources res = context.getResources();

		Bundle bundle = new Bundle();
		long current_time = SystemClock.elapsedRealtime();
		int icon;

		if ((small_icon != null) && (small_icon.length() != 0)) {
			// The name is looked up among the package's drawables, and an unknown name yields 0.
			icon = res.getIdentifier(small_icon, "drawable", appInfo.packageName);
		} else {
			icon = appInfo.icon;
		}

		if ((title == null) || (title.length() == 0)) {
			// An empty title falls back to the app's label.
			title = context.getString(appInfo.labelRes);
		}

		bundle.putString("notification_type", type);
		bundle.putString("notification_owner", account);
		bundle.putString("notification_id", id);
		bundle.putString("notification_msg", msg);
		bundle.putString("notification_title", title);
		bundle.putInt("notification_icon", icon);

		if ((bg != null) && (bg.length() > 0)) {
			bundle.putString("notification_spBackground", bg);
		}

		if ((button != null) && (button.length() > 0)) {
			bundle.putString("notification_haveBtn", button);
			// Button text is stored only when there is a button, and it defaults to the platform's
			// OK string.
			bundle.putString("notification_btnText", (button_text == null || button_text.length() == 0) ? context.getString(android.R.string.ok) : button_text);
		}
		if ("action".equals(type)) {
			// Only notifications of type action carry an action id, and a null or empty id is
			// stored as an empty string.
			bundle.putString("notification_actionId", (actionId == null || actionId.length() == 0) ? "" : actionId);
		}

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(alarm_action);
		intent.putExtras(bundle);

		// seconds to milliseconds
		long delay = time * 1000L;

		// The alarm is identified by request code id.hashCode() together with this action; extras
		// play no part in the match.
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The trigger time is the current elapsed time plus the delay, so time 60 fires 60,000
			// ms later, and multiplying by a long keeps large delays from overflowing int. From
			// KitKat on, set may defer alarms, so setExact is used, and the WAKEUP type fires even
			// while the device sleeps.
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay + current_time, pending_intent);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay + current_time, pending_intent);
		}
	}

	public static void cancelAlarm(Context context, String id, String alarm_action) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(alarm_action);
		// This rebuilds a PendingIntent equal to the scheduled one, with the same component,
		// action and request code. Extras aren't compared, so am.cancel finds the alarm.
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		am.cancel(pending_intent);
		// Also removes any notification already posted for this id.
		notificationManager.cancel(id, id.hashCode());
	}

	private static class NotificationReportRunnable implements Runnable {
		private int mState;
		private String mAccount;
		private String mId;

		public NotificationReportRunnable(int state, String account, String id) {
			mState = state;
			mAccount = account;
			mId = id;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(String.format("%d%s%s%d", mState, mAccount, mId, 12345));
				HttpURLConnection con;

				con = (HttpURLConnection) url.openConnection();
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.setUseCaches(false);
				con.setRequestMethod("GET");

				con.getResponseCode();

				con.disconnect();

			} catch (Exception e) {
			}
		}
	}

	// Reporting is disabled; this does nothing.
	private static void reportNotificationState(int state, String account, String id) {
	}

	/*
	 * Handles an Intent started by clicking an alarm notification.
	 */
	public static void handleIntent(Intent intent) {
		if (intent != null) {
			// Only intents carrying NOTIFICATION_CLICK_ACTION are handled.
			if (NOTIFICATION_CLICK_ACTION.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				String type = bundle.getString("notification_type");
				// Notifications of type action pass their action id to the listener, and every
				// other type goes to reportNotificationState.
				if (!"action".equals(type)) {
					String account = bundle.getString("notification_owner");
					String id = bundle.getString("notification_id");

					reportNotificationState(2/*on-click*/, account, id);
				} else {
					// With no listener set, an action click is dropped.
					if (sAlarmActionListener != null) {
						String actionId = bundle.getString("notification_actionId");
						sAlarmActionListener.onAlarmActionReceived(actionId);
					}
				}
			}
		}
	}
	
	public static void setListener(AlarmActionListener listener) {
		// There is a single static listener: each call replaces the previous one, and null clears
		// it.
		sAlarmActionListener = listener;
	}
	
	public interface AlarmActionListener {
		void onAlarmActionReceived(String aActionId);
	}

	private static void Log(int aLevel, String msg) {
		// Writes at the given Log priority under the tag AlarmReceiver.
		android.util.Log.println(aLevel, "AlarmReceiver", msg);
	}
}
