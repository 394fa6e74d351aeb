/*
 * Robolectric tests of local alarm notifications and push messages. alarm() schedules through
 * AlarmReceiver, and the tests fire alarms on the shadow AlarmManager and read the results from
 * the shadow NotificationManager. tap() follows a notification's content intent through
 * EntryActivity into MainActivity. push() delivers a broadcast, then builds and runs each GCM
 * service it starts, draining that service's own looper. posted() polls because the push
 * notification is prepared off the main thread; AlarmReceiver's listener and GSGCMHelper's notify
 * id are static, so the listener test sets the listener back to null at its end.
 */
package com.sylelor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.sylelor.android.gunsrushm.MainActivity;
import com.sylelor.android.gunsrushm.R;
import com.sylelor.unity.helpers.AlarmReceiver;
import com.sylelor.unity.helpers.EntryActivity;
import com.sylelor.unity.helpers.GSGCMHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

  /**
   * Shadows of the system services let the tests inspect scheduled alarms and posted
   * notifications.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications =
      shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

  private void alarm(String id, String type, String actionId) {
    // Schedules an alarm 90 seconds ahead; the first test expects the trigger at now + 90000 ms.
    // Arguments are account acc, text Come back, an optional action id and alarm as the last
    // argument, which cancelAlarm also takes.
    AlarmReceiver.setupAlarm(app, type, 90, "acc", id, "Come back", "", "", "", "", actionId, "", "alarm");
  }

  /** Taps a notification, then runs what it started through EntryActivity into MainActivity. */
  private static MainActivity tap(Notification notification) throws Exception {
    // Sending the PendingIntent starts an activity on the application, and the shadow records that
    // start.
    notification.contentIntent.send();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
    // EntryActivity forwards to MainActivity, and building that activity from the forwarded intent
    // follows the same path as a real tap.
    EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, started).setup().get();
    return Robolectric.buildActivity(MainActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
  }

  /** Delivers a push broadcast as Android does and runs the GCM service that it starts. */
  private void push(Intent broadcast) throws Exception {
    // Setting the package makes the broadcast reach this app's manifest receiver, and idling the
    // main looper runs it.
    app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    Intent started;
    // The receiver may start several services, and only those with an explicit component are built
    // and run.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      if (started.getComponent() != null) {
        GSGCMHelper.GCMService service = Robolectric.buildService(GSGCMHelper.GCMService.class, started).create().get();
        // onStartCommand queues the intent on the IntentService's worker looper, which idling the
        // main looper does not run. The private mServiceLooper field is therefore read by
        // reflection and idled to handle the intent.
        service.onStartCommand(started, 0, 1);
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
      }
    }
  }

  /** The message is prepared on its own thread, then posted on the main looper. */
  private Notification posted(int id) throws Exception {
    // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each time so the post
    // lands. It returns null if the notification never appears.
    for (int i = 0; i < 250 && notifications.getNotification(id) == null; i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    return notifications.getNotification(id);
  }

  private static Intent message(String serial) {
    // Every push here carries the text Hi. serial is the id the notification is posted under when
    // it parses as a number.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Hi").putExtra("serial", serial);
  }

  @Test
  public void alarmPostsNotificationWithAppLabelAndCancelRemovesIt() {
    // Read before scheduling so the trigger time can be checked exactly, since Robolectric's clock
    // does not move on its own.
    long now = SystemClock.elapsedRealtime();
    alarm("n1", "normal", "");
    ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
    // An elapsed-realtime wakeup alarm fires even while the device sleeps and ignores wall-clock
    // changes.
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.getType());
    assertEquals(now + 90000, scheduled.getTriggerAtMs());

    alarms.fireAlarm(scheduled);
    ShadowLooper.idleMainLooper();
    // Alarm notifications are posted with the alarm id as tag and its hashCode as id, so the same
    // pair finds them.
    Notification shown = notifications.getNotification("n1", "n1".hashCode());
    // The title is the app label, not any of the values passed to alarm().
    assertEquals("Guns Rush", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());

    // Cancelling removes both the scheduled alarm and the notification already posted.
    AlarmReceiver.cancelAlarm(app, "n1", "alarm");
    assertNull(alarms.peekNextScheduledAlarm());
    assertNull(notifications.getNotification("n1", "n1".hashCode()));
  }

  @Test
  public void alarmPostsNothingWhileTheAppIsInFront() {
    // With GET_TASKS granted and a task whose top is MainActivity, the app counts as in front, so
    // the fired alarm posts nothing.
    shadowOf(app).grantPermissions(android.Manifest.permission.GET_TASKS);
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.baseActivity = task.topActivity = new ComponentName(app, MainActivity.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    alarm("n1", "normal", "");
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    assertEquals(0, notifications.size());
  }

  @Test
  public void notificationClickReachesTheActionListenerOnlyWhenOneIsSet() throws Exception {
    List<String> actions = new ArrayList<>();
    alarm("n1", "action", "open_shop");
    alarm("n2", "action", "open_bag");
    // Both alarms fire before the looper idles, so both notifications exist when read.
    for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
      alarms.fireAlarm(scheduled);
    }
    ShadowLooper.idleMainLooper();
    Notification first = notifications.getNotification("n1", "n1".hashCode());
    Notification second = notifications.getNotification("n2", "n2".hashCode());

    // With no listener, the tap still opens the game but the action id goes nowhere; only the two
    // taps after setListener reach the list.
    AlarmReceiver.setListener(null);
    tap(first);
    AlarmReceiver.setListener(actions::add);
    MainActivity game = tap(first);
    // The game's intent keeps NOTIFICATION_CLICK_ACTION, so the game can tell a notification tap
    // from a normal launch.
    assertEquals(AlarmReceiver.NOTIFICATION_CLICK_ACTION, game.getIntent().getAction());
    tap(second);
    assertEquals(Arrays.asList("open_shop", "open_bag"), actions);
    // The listener is static, so it is cleared here to keep it out of later tests.
    AlarmReceiver.setListener(null);
  }

  @Test
  public void pushRegistersWithTheSenderAndKeepsTheArrivedId() throws Exception {
    // Launching the game starts a REGISTER service request carrying the sender id as an extra.
    Robolectric.setupActivity(MainActivity.class);
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
    assertEquals("123456789", request.getStringExtra("sender"));
    // start() returns false while no registration id has been kept.
    assertFalse(GSGCMHelper.start(app));

    // After a registration id arrives, start() returns true and starts no further register
    // request.
    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
    assertTrue(GSGCMHelper.start(app));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void pushMessageFormsAndLink() throws Exception {
    push(message("7").putExtra("GGLink", "http://shop.example/gem"));
    // With GGLink, a tap opens that URL with ACTION_VIEW instead of the game. With no image
    // extras, the notification keeps the default layout and has no big picture.
    Notification linked = posted(7);
    assertEquals("Guns Rush", linked.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hi", linked.extras.getString(Notification.EXTRA_TEXT));
    Intent opens = shadowOf(linked.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, opens.getAction());
    assertEquals("http://shop.example/gem", opens.getDataString());
    assertTrue(linked.contentView == null || linked.contentView.getLayoutId() != R.layout.sylelor_gcm_remoteview_layout);
    assertNull(linked.extras.getParcelable(Notification.EXTRA_PICTURE));

    File image = new File(app.getCacheDir(), "big.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // big_img adds a big picture loaded from the file URI.
    push(message("8").putExtra("big_img", image.toURI().toString()));
    assertNotNull(posted(8).extras.getParcelable(Notification.EXTRA_PICTURE));

    // background_img switches the notification to the custom remote-view layout.
    push(message("9").putExtra("background_img", image.toURI().toString()));
    assertEquals(R.layout.sylelor_gcm_remoteview_layout, posted(9).contentView.getLayoutId());

    // A serial that is not a number falls back to notification id 0.
    push(message("x7"));
    assertEquals("Hi", posted(0).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void pushNotifyIdTravelsWithTheTapAndIsKept() throws Exception {
    // Each push keeps its own notify_id, and tapping a notification sets the current id to that
    // push's value, so the last tap wins.
    push(message("3").putExtra("notify_id", "N41"));
    push(message("4").putExtra("notify_id", "N42"));
    tap(posted(4));
    assertEquals("N42", GSGCMHelper.getGcmNotifyId());
    tap(posted(3));
    assertEquals("N41", GSGCMHelper.getGcmNotifyId());

    // start() reloads the id from the package prefs under GS_GCM_ID_KEY. After clearGcmNotifyId,
    // the next start() yields an empty string.
    app.getSharedPreferences(app.getPackageName(), 0).edit().putString(GSGCMHelper.GS_GCM_ID_KEY, "N43").commit();
    GSGCMHelper.start(app);
    assertEquals("N43", GSGCMHelper.getGcmNotifyId());
    GSGCMHelper.clearGcmNotifyId(app);
    GSGCMHelper.start(app);
    assertEquals("", GSGCMHelper.getGcmNotifyId());
  }
}
